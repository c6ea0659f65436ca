/*
 * Builds the photo feed from one shared base query, narrowed by a FeedFilter of owner,
 * contributor, date, tag, media type and album. The listing, id projection and count paths each
 * get that query from feedQuery and stop with an empty result when it returns null. getPhotos adds
 * keyset paging on capture time, then id, and takes each page's tags from TagRepository. getYears,
 * getMonths and getDays read the capture-time text to list the timeline values that the year,
 * month and day filters accept.
 */
package com.elvaro.photobackup.db

import com.elvaro.photobackup.model.PhotoDto
import com.elvaro.photobackup.util.CursorUtils
import org.jetbrains.exposed.v1.core.*
import org.jetbrains.exposed.v1.jdbc.*

/**
 * Owns the photo feed query — listing, cursor pagination and the timeline
 * facets behind them.
 */
object PhotoFeedRepository {
    /**
     * Everything that narrows the feed. Owner and contributor are independent
     * filters; [userId] alone lists someone's whole collection, [albumId]
     * lists one album.
     */
    data class FeedFilter(
        val userId: Int?,
        val contributor: Int? = null,
        val year: Int? = null,
        val month: String? = null,
        val day: String? = null,
        val tag: String? = null,
        val mediaType: String? = null,
        val albumId: Int? = null,
        val startDate: String? = null,
        val endDate: String? = null,
        val viewer: Int? = null,
    )

    /** Ids of every non-trashed photo matching the filter tuple. */
    fun projectIds(
        userIdVal: Int?,
        year: Int? = null,
        month: String? = null,
        day: String? = null,
        tagVal: String? = null,
        mediaTypeVal: String? = null,
        albumId: Int? = null,
        startDateVal: String? = null,
        endDateVal: String? = null,
        contributorVal: Int? = null,
        viewerId: Int? = null,
        sortOrderVal: String? = null,
    ): List<Int> = readTransaction {
        /**
         * FeedFilter is built by position, with contributor second, so this argument order must
         * follow the data class's field order and not this method's parameter order.
         */
        val query = feedQuery(FeedFilter(userIdVal, contributorVal, year, month, day, tagVal, mediaTypeVal, albumId, startDateVal, endDateVal, viewerId))
            ?: return@readTransaction emptyList()

        /**
         * Any value other than "asc" in any case, including null, sorts descending; undated rows
         * come last either way.
         */
        val finalSortVal = sortOrderVal?.uppercase()
        val nullsLastOrder = if (finalSortVal == "ASC") SortOrder.ASC_NULLS_LAST else SortOrder.DESC_NULLS_LAST
        val directSortOrder = if (finalSortVal == "ASC") SortOrder.ASC else SortOrder.DESC
        /**
         * Only the id column is selected, but the Users join and every filter stay in place.
         */
        query.adjustSelect { select(Photos.id) }

        /**
         * This uses the same capture-time-then-id order as getPhotos, so the id list lines up with
         * the paged feed.
         */
        query.orderBy(Photos.captureTime to nullsLastOrder, Photos.id to directSortOrder).map { it[Photos.id].value }
    }

    /**
     * The feed's base query; null when a tag is named but there is no viewer
     * or the viewer has no such tag.
     */
    private fun feedQuery(f: FeedFilter): Query? {
        // The inner join drops photos with no matching Users row and gives getPhotos the owner
        // columns that photoOwner reads.
        var query = Photos.innerJoin(Users).selectAll().where { Photos.isTrashed eq false }

        if (f.userId != null) {
            // Both set throws IllegalArgumentException; contributor has no such check, and with
            // userId it adds a second Photos.userId condition.
            require(f.albumId == null) { "A feed narrows by owner or by album, never both" }
            query = query.andWhere { Photos.userId eq f.userId }
        }
        if (f.contributor != null) {
            query = query.andWhere { Photos.userId eq f.contributor }
        }

        // Year 0 selects undated photos; for other years the prefix is built from the text given,
        // so year 2023, month "07", day "14" gives "2023-07-14%".
        if (f.year != null) {
            if (f.year != 0) {
                var prefix = "${f.year}-"
                if (!f.month.isNullOrBlank()) {
                    prefix += "${f.month}-"
                    // A day is used only when a month is also given; on its own it is ignored.
                    if (!f.day.isNullOrBlank()) {
                        prefix += f.day
                    }
                }
                query = query.andWhere { Photos.captureTime like "$prefix%" }
            } else {
                query = query.andWhere { Photos.captureTime.isNull() }
            }
        }

        // Both bounds are inclusive text comparisons on captureTime, and rows whose capture time
        // is null fail them in SQL.
        if (!f.startDate.isNullOrBlank()) {
            query = query.andWhere { Photos.captureTime greaterEq f.startDate }
        }
        if (!f.endDate.isNullOrBlank()) {
            query = query.andWhere { Photos.captureTime lessEq f.endDate }
        }

        // Values other than "photos" or "videos", including null, leave both kinds in.
        when (f.mediaType?.trim()?.lowercase()) {
            "photos" -> query = query.andWhere { Photos.isVideo eq false }
            "videos" -> query = query.andWhere { Photos.isVideo eq true }
        }

        if (f.albumId != null) {
            query = query.andWhere {
                Photos.id inSubQuery (
                    AlbumPhotos.select(AlbumPhotos.photoId)
                        .where { AlbumPhotos.albumId eq f.albumId }
                )
            }
        }

        // Tags belong to a viewer, so a tag filter with no viewer, or a name the viewer has not
        // defined, makes the whole feed empty.
        val finalTagVal = f.tag?.trim()?.lowercase()
        if (!finalTagVal.isNullOrBlank()) {
            val viewer = f.viewer ?: return null
            val tagId = Tags.selectAll()
                .where { (Tags.userId eq viewer) and (Tags.name eq finalTagVal) }
                .firstOrNull()
                ?.get(Tags.id)
                ?: return null

            query = query.andWhere {
                Photos.id inSubQuery (
                    PhotoTags.select(PhotoTags.photoId).where { PhotoTags.tagId eq tagId }
                )
            }
        }
        return query
    }

    /** Returns the current page of rows plus a cursor for the page after it. */
    fun getPhotos(
        userIdVal: Int?,
        year: Int?,
        month: String?,
        day: String?,
        tagVal: String?,
        mediaTypeVal: String?,
        albumId: Int?,
        limit: Int,
        cursor: String? = null,
        startDateVal: String? = null,
        endDateVal: String? = null,
        sortOrderVal: String? = null,
        contributorVal: Int? = null,
        viewerId: Int? = null,
    ): Pair<List<PhotoDto>, String?> = readTransaction {
        // A null query means the tag filter cannot match, so the first page is empty and has no
        // cursor.
        var query = feedQuery(FeedFilter(userIdVal, contributorVal, year, month, day, tagVal, mediaTypeVal, albumId, startDateVal, endDateVal, viewerId))
            ?: return@readTransaction Pair(emptyList(), null)

        val finalSortOrderVal = sortOrderVal?.uppercase()
        val isAsc = finalSortOrderVal == "ASC"
        // The direction is written into the next cursor with the last row's capture time and id.
        val effectiveSortOrder = if (isAsc) "ASC" else "DESC"

        // With no decodable cursor the first page is returned; otherwise the filter resumes after
        // the decoded capture time and id.
        val decoded = CursorUtils.decode(cursor)
        if (decoded != null) {
            val (lastCaptureTime, lastId) = decoded
            // With a dated last row, later rows, rows at the same time with a higher id, and every
            // undated row remain; with an undated last row, only undated rows with a higher id
            // remain.
            if (isAsc) {
                // Ascending: dated rows first, then undated rows by ID ascending.
                query = if (lastCaptureTime != null) {
                    query.andWhere {
                        ((Photos.captureTime greater lastCaptureTime) or
                            ((Photos.captureTime eq lastCaptureTime) and (Photos.id greater lastId))) or
                            Photos.captureTime.isNull()
                    }
                } else {
                    query.andWhere { Photos.captureTime.isNull() and (Photos.id greater lastId) }
                }
            } else {
                // This mirrors the ascending case with less-than comparisons; undated rows still
                // follow dated ones because the order puts nulls last.
                query = if (lastCaptureTime != null) {
                    query.andWhere {
                        ((Photos.captureTime less lastCaptureTime) or
                            ((Photos.captureTime eq lastCaptureTime) and (Photos.id less lastId))) or
                            Photos.captureTime.isNull()
                    }
                } else {
                    query.andWhere { Photos.captureTime.isNull() and (Photos.id less lastId) }
                }
            }
        }

        val ordered = if (isAsc) {
            query.orderBy(Photos.captureTime to SortOrder.ASC_NULLS_LAST, Photos.id to SortOrder.ASC)
        } else {
            query.orderBy(Photos.captureTime to SortOrder.DESC_NULLS_LAST, Photos.id to SortOrder.DESC)
        }

        // Fetch one extra row to detect whether another page exists.
        val resultRows = ordered.limit(limit + 1).toList()
        // With limit 20, a 21st row sets hasMore, and only the first 20 rows are returned.
        val hasMore = resultRows.size > limit

        val pageRows = if (hasMore) resultRows.take(limit) else resultRows
        val photoIds = pageRows.map { it[Photos.id].value }
        // Tags for the whole page come from one call, scoped to the viewer; photos with no entry
        // get an empty list.
        val tagsMap = TagRepository.getTagsForPhotos(photoIds, viewerId)

        val photos = pageRows.map { row ->
            val pid = row[Photos.id].value
            val pTags = tagsMap[pid] ?: emptyList()
            row.toPhotoDto(pTags, photoOwner(row))
        }

        // Encode the next cursor from the last item of this page so the client
        // can pass it back unchanged to fetch the next one.
        val nextCursor = if (hasMore && photos.isNotEmpty()) {
            val last = photos.last()
            CursorUtils.encode(last.captureTime, last.id, effectiveSortOrder)
        } else {
            null
        }

        Pair(photos, nextCursor)
    }

    // Counts with the same filters as getPhotos but with no cursor; a null base query counts as 0.
    fun getPhotosCount(
        userIdVal: Int?,
        year: Int?,
        month: String?,
        day: String?,
        tagVal: String?,
        mediaTypeVal: String?,
        albumId: Int?,
        startDateVal: String? = null,
        endDateVal: String? = null,
        contributorVal: Int? = null,
        viewerId: Int? = null,
    ): Long = readTransaction {
        val query = feedQuery(FeedFilter(userIdVal, contributorVal, year, month, day, tagVal, mediaTypeVal, albumId, startDateVal, endDateVal, viewerId))
            ?: return@readTransaction 0L
        query.count()
    }

    // The year is read from the first four characters of the capture time; values that do not
    // parse are dropped, and the years are deduplicated and listed newest first.
    fun getYears(userIdVal: Int): List<Int> = readTransaction {
        val years = Photos.select(Photos.captureTime)
            .where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq false) }
            .mapNotNull { it[Photos.captureTime] }
            .map { it.take(4).toIntOrNull() }
            .filterNotNull()
            .toSet()
            .sortedDescending()
            .toMutableList()

        // Check for photos with no capture time
        val hasNoTime = Photos.selectAll()
            .where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq false) and Photos.captureTime.isNull() }
            .any()

        // 0 is appended after the real years and matches feedQuery, where year 0 selects undated
        // photos.
        if (hasNoTime) {
            years.add(0) // 0 stands for photos without a capture time
        }
        years
    }

    // The months come back as two-character text taken from characters 5 to 6, sorted as text; a
    // capture time shorter than seven characters would make substring throw.
    fun getMonths(userIdVal: Int, year: Int): List<String> = readTransaction {
        val yearStr = "$year-"
        Photos.select(Photos.captureTime)
            .where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq false) and (Photos.captureTime like "$yearStr%") }
            .mapNotNull { it[Photos.captureTime] }
            .map { it.substring(5, 7) } // "YYYY-MM-DD" -> "MM"
            .toSet()
            .sorted()
    }

    // The month is used as given inside the prefix, so it must match the stored text, such as
    // "07"; the days are read from characters 8 to 9 and sorted as text.
    fun getDays(userIdVal: Int, year: Int, month: String): List<String> = readTransaction {
        val monthStr = "$year-$month-"
        Photos.select(Photos.captureTime)
            .where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq false) and (Photos.captureTime like "$monthStr%") }
            .mapNotNull { it[Photos.captureTime] }
            .map { it.substring(8, 10) } // "YYYY-MM-DD" -> "DD"
            .toSet()
            .sorted()
    }
}
