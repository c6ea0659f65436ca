/*
 * Serves read-only album and media listings for a TV client inside read transactions, always
 * leaving out trashed photos. liveMembersOf is the base query for an album's non-trashed members,
 * and most methods build on it for counts, covers and paging. Media rows become DTOs whose
 * thumbnail and screen links are relative paths built only from the photo id. albumMediaFile
 * returns a photo's stored file details only when the photo is not trashed and belongs to at least
 * one album.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.TvAlbumDto
import com.elvaro.photobackup.communication.model.TvMediaDto
import org.jetbrains.exposed.v1.core.Expression
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.QueryBuilder
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.count
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inSubQuery
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

class ExposedTvRepository(
    private val dbProvider: DatabaseProvider,
) : TvRepository {

    /** SQLite's RANDOM() as an expression, used to order rows randomly. */
    private val SQLITE_RANDOM = object : Expression<Double>() {
        // The SQL text is appended unchanged with no parameters, so each query that orders by it
        // gets a fresh random order.
        override fun toQueryBuilder(queryBuilder: QueryBuilder) {
            queryBuilder.append("RANDOM()")
        }
    }

    /**
     * Both paths carry only the photo id, with no album or user in them.
     */
    private fun thumbUrl(photoId: Int): String = "/tv/media/$photoId/thumbnail"
    private fun screenUrl(photoId: Int): String = "/tv/media/$photoId/screen"

    /** Live media of one album: AlbumPhotos ⨝ live Photos ⨝ Users, trashed excluded. */
    private fun liveMembersOf(albumIdVal: Int) =
        (AlbumPhotos innerJoin Photos innerJoin Users)
            .selectAll().where { (AlbumPhotos.albumId eq albumIdVal) and (Photos.isTrashed eq false) }

    override fun albumSummaries(): List<TvAlbumDto> = dbProvider.readTransaction {
        val albums = (Albums innerJoin Users)
            .selectAll()
            .orderBy(Albums.createdAt to SortOrder.DESC, Albums.id to SortOrder.DESC)
            .toList()
        // Returning early here skips the count query when there are no albums.
        if (albums.isEmpty()) return@readTransaction emptyList()

        // One grouped query counts the live members of every album. An album with no live members
        // has no entry, so it falls back to 0 below. For example, an album holding two live photos
        // and one trashed photo gets a count of 2.
        val counts = (AlbumPhotos innerJoin Photos)
            .select(AlbumPhotos.albumId, AlbumPhotos.photoId.count())
            .where { Photos.isTrashed eq false }
            .groupBy(AlbumPhotos.albumId)
            .associate { it[AlbumPhotos.albumId].value to it[AlbumPhotos.photoId.count()].toInt() }

        // Each album runs up to two cover queries, so the cost of building summaries grows with
        // the number of albums.
        albums.map { row ->
            val albumId = row[Albums.id].value
            TvAlbumDto(
                id = albumId,
                name = row[Albums.name],
                owner = row[Users.displayName],
                itemCount = counts[albumId] ?: 0,
                coverUrl = coverUrlFor(albumId, row[Albums.coverPhotoId]?.value),
            )
        }
    }

    /**
     * Returns null when no album has this id, or when the album's row does not join a Users row.
     */
    override fun albumSummary(albumIdVal: Int): TvAlbumDto? = dbProvider.readTransaction {
        val row = (Albums innerJoin Users)
            .selectAll().where { Albums.id eq albumIdVal }
            .firstOrNull() ?: return@readTransaction null
        // The count comes from the same live-member query that albumMediaCount uses, so both give
        // the same number for an album.
        val count = liveMembersOf(albumIdVal).count().toInt()
        TvAlbumDto(
            id = albumIdVal,
            name = row[Albums.name],
            owner = row[Users.displayName],
            itemCount = count,
            coverUrl = coverUrlFor(albumIdVal, row[Albums.coverPhotoId]?.value),
        )
    }

    /**
     * The album's explicitly chosen cover if it is still a live member; otherwise the
     * earliest member by capture time (null/unknown times sort last) then id.
     */
    private fun coverUrlFor(albumIdVal: Int, coverPhotoId: Int?): String? {
        // The chosen cover is used only while it is still a non-trashed member of this album.
        // Otherwise the code falls through to the ordered fallback.
        val member = coverPhotoId?.let { id ->
            liveMembersOf(albumIdVal).andWhere { Photos.id eq id }.firstOrNull()
        }
        if (member != null) return thumbUrl(member[Photos.id].value)
        // For example, if photo 5 has no capture time and photo 8 has one, photo 8 is chosen. If
        // two photos share a capture time, the one with the lower id wins. An album with no live
        // members gets no cover.
        val fallback = liveMembersOf(albumIdVal)
            .orderBy(
                Photos.captureTime to SortOrder.ASC_NULLS_LAST,
                Photos.id to SortOrder.ASC,
            )
            .firstOrNull() ?: return null
        return thumbUrl(fallback[Photos.id].value)
    }

    override fun albumMedia(albumIdVal: Int, limit: Int, offset: Int): List<TvMediaDto> =
        dbProvider.readTransaction {
            // An unknown album gives an empty list rather than an error. The album name is read
            // once and attached to every item.
            val albumName = Albums.select(Albums.name).where { Albums.id eq albumIdVal }
                .firstOrNull()?.get(Albums.name) ?: return@readTransaction emptyList()
            // The order matches the fallback cover order. A page with limit 20 and offset 40
            // returns the 41st to 60th members.
            liveMembersOf(albumIdVal)
                .orderBy(
                    Photos.captureTime to SortOrder.ASC_NULLS_LAST,
                    Photos.id to SortOrder.ASC,
                )
                .limit(limit).offset(offset.toLong())
                .map { mediaOf(it, albumName) }
        }

    override fun shuffledMedia(limit: Int): List<TvMediaDto> = dbProvider.readTransaction {
        // The seen set drops a photo that appears through a second album. The limit applies before
        // this filtering, so the result can hold fewer than limit items. For example, with limit
        // 10 and one photo drawn twice, at most 9 items come back.
        val seen = HashSet<Int>()
        (AlbumPhotos innerJoin Photos innerJoin Users)
            .join(Albums, JoinType.INNER, AlbumPhotos.albumId, Albums.id)
            .selectAll().where { Photos.isTrashed eq false }
            .orderBy(SQLITE_RANDOM to SortOrder.ASC)
            .limit(limit)
            // One row per album membership, so the same photo may appear more than once.
            .mapNotNull { row ->
                val photoId = row[Photos.id].value
                if (photoId in seen) null else {
                    seen += photoId
                    mediaOf(row, row[Albums.name])
                }
            }
    }

    /**
     * The row must include the Photos and Users columns, because contributor is the owner's
     * display name.
     */
    private fun mediaOf(row: ResultRow, albumNameVal: String): TvMediaDto {
        val photoId = row[Photos.id].value
        return TvMediaDto(
            id = photoId,
            thumbnailUrl = thumbUrl(photoId),
            screenUrl = screenUrl(photoId),
            isVideo = row[Photos.isVideo],
            captureTime = row[Photos.captureTime],
            contributor = row[Users.displayName],
            albumName = albumNameVal,
        )
    }

    /**
     * Only non-trashed members are counted.
     */
    override fun albumMediaCount(albumIdVal: Int): Long = dbProvider.readTransaction {
        liveMembersOf(albumIdVal).count()
    }

    /**
     * Returns null when the photo is missing, is trashed, belongs to no album, or its owner row
     * does not join.
     */
    override fun albumMediaFile(photoIdVal: Int): TvMediaFile? = dbProvider.readTransaction {
        (Photos innerJoin Users)
            .selectAll().where {
                (Photos.id eq photoIdVal) and
                    (Photos.isTrashed eq false) and
                    // Only photos that are in some album are reachable.
                    (Photos.id inSubQuery AlbumPhotos.select(AlbumPhotos.photoId))
            }
            .firstOrNull()?.let {
                TvMediaFile(
                    ownerId = it[Photos.userId].value,
                    relativePath = it[Photos.filepath],
                    sha256 = it[Photos.sha256],
                    isVideo = it[Photos.isVideo],
                )
            }
    }
}
