package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.PhotoDto
import com.elvaro.photobackup.server.util.CursorUtils
import com.elvaro.photobackup.server.db.PhotoFeedRepository.FeedFilter
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greater
import org.jetbrains.exposed.v1.core.greaterEq
import org.jetbrains.exposed.v1.core.inSubQuery
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.lessEq
import org.jetbrains.exposed.v1.core.like
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.Query
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Builds the filtered photo feed: one composable query derived from a
 * [FeedFilter] backs the paged photo list, the id projection and the count,
 * so they always match the same photos. Trashed photos are always excluded.
 */
class ExposedPhotoFeedRepository(
    private val dbProvider: DatabaseProvider,
    private val tagRepository: TagRepository,
) : PhotoFeedRepository {

    /**
     * Timeline-ordered ids of every photo the feed matches, without a row
     * limit. Selects only the photo id. Read-only, so it runs in a read
     * transaction.
     */
    override fun projectIds(filter: FeedFilter, sortOrderVal: String): List<Int> = dbProvider.readTransaction {
        val query = feedQuery(filter) ?: return@readTransaction emptyList<Int>()
        // This uses the same ordering as getPhotos, so the ids line up with the paged feed.
        val primaryOrder = if (sortOrderVal.uppercase() == "ASC") SortOrder.ASC_NULLS_LAST else SortOrder.DESC_NULLS_LAST
        val secondaryOrder = if (sortOrderVal.uppercase() == "ASC") SortOrder.ASC else SortOrder.DESC
        // Only the selected columns change to the id. The join and every filter stay in place.
        query.adjustSelect { select(Photos.id) }
        query.orderBy(Photos.captureTime to primaryOrder, Photos.id to secondaryOrder)
            .map { it[Photos.id].value }
    }

    /**
     * The one composable filtered query behind getPhotos, projectIds and the
     * count: owner, contributor, date, date range, media type, album and tag
     * all narrow the same join. Null when the tag filter cannot match
     * anything (no viewer, or no such tag).
     */
    private fun feedQuery(filter: FeedFilter): Query? {
        var query = Photos.innerJoin(Users)
            .selectAll()
            .where { Photos.isTrashed eq false }

        // `filter.userId` and `filter.albumId` are mutually exclusive.
        if (filter.userId != null) {
            // Throws IllegalArgumentException when both are set.
            require(filter.albumId == null) { "A feed narrows by owner or by album, never both" }
            query = query.andWhere { Photos.userId eq filter.userId }
        }
        if (filter.contributor != null) {
            // This also narrows by Photos.userId. Combined with a different userId, it matches
            // nothing.
            query = query.andWhere { Photos.userId eq filter.contributor }
        }
        if (filter.year != null) {
            // Year 0 stands for photos without a capture date.
            val isUnknownDate = filter.year == 0
            if (isUnknownDate) {
                query = query.andWhere { Photos.captureTime.isNull() }
            } else {
                // Capture dates are stored as ISO `yyyy-MM-dd` strings, so
                // the year/month/day filter is a prefix match. The dashes
                // keep each part from matching a longer value.
                var datePrefix = "${filter.year}-"
                // A day is used only together with a month, and the month must be two digits. Year
                // 2021, month "03", day "07" gives "2021-03-07%". Month "3" would match nothing.
                if (!filter.month.isNullOrBlank()) {
                    datePrefix += "${filter.month}-"
                    if (!filter.day.isNullOrBlank()) {
                        datePrefix += filter.day
                    }
                }
                query = query.andWhere { Photos.captureTime like "$datePrefix%" }
            }
        }
        // `startDate`/`endDate` are compared verbatim against the stored
        // ISO strings.
        filter.startDate?.takeIf { it.isNotBlank() }?.let { startDate ->
            query = query.andWhere { Photos.captureTime greaterEq startDate }
        }
        // In SQL, a null capture time fails both bounds, so a date range always drops undated
        // photos.
        filter.endDate?.takeIf { it.isNotBlank() }?.let { endDate ->
            query = query.andWhere { Photos.captureTime lessEq endDate }
        }
        // Null or any other value applies no media filter.
        when (filter.mediaType?.trim()?.lowercase()) {
            MEDIA_TYPE_PHOTOS -> query = query.andWhere { Photos.isVideo eq false }
            MEDIA_TYPE_VIDEOS -> query = query.andWhere { Photos.isVideo eq true }
        }
        filter.albumId?.let { albumId ->
            query = query.andWhere {
                Photos.id inSubQuery AlbumPhotos.select(AlbumPhotos.photoId)
                    .where { AlbumPhotos.albumId eq albumId }
            }
        }
        // The name is trimmed and lowercased before the exact match.
        val tagName = filter.tag?.trim()?.lowercase()
        if (!tagName.isNullOrBlank()) {
            // Tag names are per user, so the lookup needs the viewer.
            val tagOwner = filter.viewer ?: return null
            // Resolve the name to the viewer's tag id.
            val tagId = Tags.selectAll()
                .where { (Tags.userId eq tagOwner) and (Tags.name eq tagName) }
                .firstOrNull()?.get(Tags.id) ?: return null // no such tag -> no photos
            query = query.andWhere {
                Photos.id inSubQuery PhotoTags.select(PhotoTags.photoId)
                    .where { PhotoTags.tagId eq tagId }
            }
        }
        return query
    }

    /**
     * Keyset pagination on `(captureTime, id)` in the requested sort
     * direction: `cursor` carries the last row of the previous page, and the
     * page continues after it (with the id as tie-break). Tags are looked up
     * in one batch per page, and the page returns the cursor for the next
     * one when more rows exist.
     */
    override fun getPhotos(
        filter: FeedFilter,
        limit: Int,
        cursor: String?,
        sortOrderVal: String,
    ): Pair<List<PhotoDto>, String?> =
        dbProvider.readTransaction {
            // A tag filter that cannot match gives an empty page and no cursor.
            val baseQuery = feedQuery(filter) ?: return@readTransaction (emptyList<PhotoDto>() to null)

            // Apply keyset cursor here
            val decoded = CursorUtils.decode(cursor)

            // Any value other than "ASC" (case-insensitive) sorts newest first.
            val isAsc = sortOrderVal.uppercase() == "ASC"
            val effectiveSortOrder = if (isAsc) SortOrder.ASC else SortOrder.DESC

            // Rows without a capture time sort last in both directions, so
            // they always follow a dated cursor.
            val finalQuery = if (decoded != null) {
                val (cursorTime, cursorId) = decoded

                // Ascending with a dated cursor: later times, the same time with a higher id, and
                // every undated row. Undated rows sort last, so they all still follow the cursor.
                if (isAsc) {
                    if (cursorTime != null) {
                        baseQuery.andWhere {
                            ((Photos.captureTime greater cursorTime) or
                                    ((Photos.captureTime eq cursorTime) and (Photos.id greater cursorId))) or
                                    Photos.captureTime.isNull()
                        }
                    } else {
                        // An undated cursor is already inside the trailing undated block, so only
                        // undated rows with a higher id remain.
                        baseQuery.andWhere {
                            Photos.captureTime.isNull() and (Photos.id greater cursorId)
                        }
                    }
                } else {
                    // Descending mirrors the ascending case. Undated rows stay after every dated
                    // cursor because the order uses DESC_NULLS_LAST.
                    if (cursorTime != null) {
                        baseQuery.andWhere {
                            ((Photos.captureTime less cursorTime) or
                                    ((Photos.captureTime eq cursorTime) and (Photos.id less cursorId))) or
                                    Photos.captureTime.isNull()
                        }
                    } else {
                        baseQuery.andWhere {
                            Photos.captureTime.isNull() and (Photos.id less cursorId)
                        }
                    }
                }
            } else {
                baseQuery
            }

            // This order must match the cursor predicates above. If nulls sorted first, the
            // undated rows would be skipped or repeated across pages.
            val orderedQuery = if (isAsc) {
                finalQuery.orderBy(Photos.captureTime to SortOrder.ASC_NULLS_LAST, Photos.id to SortOrder.ASC)
            } else {
                finalQuery.orderBy(Photos.captureTime to SortOrder.DESC_NULLS_LAST, Photos.id to SortOrder.DESC)
            }

            // One extra row is fetched so a further page can be detected without a count query.
            // With limit 10, up to 11 rows come back, and an 11th row means hasMore.
            val limitedQuery = orderedQuery.limit(limit + 1)

            val rows = limitedQuery.toList()

            val hasMore = rows.size > limit
            val resultRows = if (hasMore) rows.take(limit) else rows

            val photoIds = resultRows.map { it[Photos.id].value }
            // Without a viewer no tags are looked up, and every photo gets an empty tag list.
            val tagsByPhoto = filter.viewer?.let { tagRepository.getTagsForPhotos(photoIds, it) }.orEmpty()

            val photos = resultRows.map { row ->
                val photoId = row[Photos.id].value
                row.toPhotoDto(tagsByPhoto[photoId].orEmpty(), row.photoOwner())
            }

            // With limit 0, hasMore can be true while the page is empty, so no cursor is returned.
            val nextCursor = if (hasMore && photos.isNotEmpty()) {
                val lastPhoto = photos.last()
                // The next cursor is the last returned row, not the extra fetched row, so that row
                // starts the next page.
                CursorUtils.encode(lastPhoto.captureTime, lastPhoto.id, effectiveSortOrder.name)
            } else {
                null
            }

            photos to nextCursor
        }

    override fun getPhotosCount(filter: FeedFilter): Long = dbProvider.readTransaction {
        // Counts every match with no row limit. An unmatched tag gives 0.
        feedQuery(filter)?.count() ?: 0L
    }

    /**
     * Years taken from the first four characters of the stored ISO capture
     * dates, newest first. A trailing 0 is added when the user has
     * photos without a capture date.
     */
    override fun getYears(userIdVal: Int): List<Int> = dbProvider.readTransaction {
        // Values whose first four characters are not a number are dropped.
        val dates = Photos.select(Photos.captureTime)
            .where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq false) }
            .mapNotNull { it[Photos.captureTime] }
        val years = dates
            .mapNotNull { it.take(4).toIntOrNull() }
            .distinct()
            .sortedDescending()
            .toMutableList()
        // The 0 entry is appended after the sorted years, and it selects the undated case of the
        // year filter.
        if (Photos.selectAll().where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq false) and Photos.captureTime.isNull() }.any()) {
            years.add(0)
        }
        years
    }

    /** Months of the given year from the stored ISO `yyyy-MM-dd` dates, ascending. */
    override fun getMonths(userIdVal: Int, year: Int): List<String> =
        dbProvider.readTransaction {
            // The trailing dash keeps year 202 from matching 2021.
            val yearPrefix = "$year-"
            Photos.select(Photos.captureTime)
                .where {
                    (Photos.userId eq userIdVal) and (Photos.isTrashed eq false) and
                        (Photos.captureTime like "$yearPrefix%")
                }
                .mapNotNull { it[Photos.captureTime] }
                .map { date -> date.substring(5, 7) } // yyyy-MM-dd — month position is fixed
                .distinct()
                .sorted()
        }

    /**
     * Days of the given month, read from the stored ISO `yyyy-MM-dd`
     * `captureTime` by a prefix match, like the month level above.
     */
    override fun getDays(userIdVal: Int, year: Int, month: String): List<String> {
        return dbProvider.readTransaction {
            // The month must be two digits, like the stored dates.
            val monthPrefix = "$year-$month-"
            Photos.select(Photos.captureTime)
                .where {
                    (Photos.userId eq userIdVal) and (Photos.isTrashed eq false) and
                        (Photos.captureTime like "$monthPrefix%")
                }
                .mapNotNull { it[Photos.captureTime] }
                .map { date -> date.substring(8, 10) }
                .distinct()
                .sorted()
        }
    }
}
