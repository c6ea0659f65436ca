package com.elvaro.photobackup.db

import com.elvaro.photobackup.model.TvAlbumDto
import com.elvaro.photobackup.model.TvMediaDto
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

/**
 * Read-side queries for the TV client.
 */
object TvRepository {

    /** SQLite `RANDOM()` ordering expression. */
    private val SQLITE_RANDOM = object : Expression<Double>() {
        // Appended verbatim into the SQL, so this ordering only works on SQLite.
        override fun toQueryBuilder(queryBuilder: QueryBuilder) { queryBuilder.append("RANDOM()") }
    }

    /**
     * These are relative paths. The TV client resolves them against the server it talks to.
     */
    private fun thumbUrl(photoId: Int) = "/tv/media/$photoId/thumbnail"
    private fun screenUrl(photoId: Int) = "/tv/media/$photoId/screen"

    /** Live (non-trashed) membership of one album, joined for display + trash filtering. */
    private fun liveMembersOf(albumIdVal: Int) =
        AlbumPhotos
            .innerJoin(Photos)
            .innerJoin(Users)
            .selectAll()
            .where { (AlbumPhotos.albumId eq albumIdVal) and (Photos.isTrashed eq false) }

    /**
     * All albums with their live media count and a cover URL.
     *
     * The cover is the thumbnail of the album's cover photo when that photo is set and still a
     * live member, otherwise the thumbnail of the first live photo of the album.
     */
    fun albumSummaries(): List<TvAlbumDto> = readTransaction {
        val albumRows = Albums
            .innerJoin(Users)
            .selectAll()
            .orderBy(Albums.createdAt to SortOrder.DESC, Albums.id to SortOrder.DESC)
            .toList()

        // Skips the grouped count query when there are no albums.
        if (albumRows.isEmpty()) return@readTransaction emptyList()

        // Live media counts for all albums in one grouped query.
        val counts = AlbumPhotos
            .innerJoin(Photos)
            .select(AlbumPhotos.albumId, AlbumPhotos.photoId.count())
            .where { Photos.isTrashed eq false }
            .groupBy(AlbumPhotos.albumId)
            .associate { it[AlbumPhotos.albumId].value to it[AlbumPhotos.photoId.count()].toInt() }

        // Each album runs its own cover lookup, which is one or two queries.
        albumRows.map { row ->
            val albumId = row[Albums.id].value
            // Albums with no live photos are absent from the grouped counts and get 0.
            TvAlbumDto(
                id = albumId,
                name = row[Albums.name],
                owner = row[Users.displayName],
                mediaCount = counts[albumId] ?: 0,
                coverUrl = coverUrlFor(albumId, row[Albums.coverPhotoId]?.value)
            )
        }
    }

    /** A single album summary, or null if it doesn't exist. */
    fun albumSummary(albumIdVal: Int): TvAlbumDto? = readTransaction {
        val row = Albums
            .innerJoin(Users)
            .selectAll()
            .where { Albums.id eq albumIdVal }
            .firstOrNull() ?: return@readTransaction null

        TvAlbumDto(
            id = albumIdVal,
            name = row[Albums.name],
            owner = row[Users.displayName],
            mediaCount = liveMembersOf(albumIdVal).count().toInt(),
            coverUrl = coverUrlFor(albumIdVal, row[Albums.coverPhotoId]?.value)
        )
    }

    private fun coverUrlFor(albumIdVal: Int, coverPhotoId: Int?): String? {
        val cover = if (coverPhotoId != null) {
            liveMembersOf(albumIdVal)
                .andWhere { Photos.id eq coverPhotoId }
                .firstOrNull()
        } else null

        // Falls back when the cover photo is unset, trashed or no longer in the album. The first
        // live photo is chosen by capture time, undated ones last, ties by id. For example,
        // captures (null, 2, 1) pick the photo captured at 1.
        val photo = cover ?: liveMembersOf(albumIdVal)
            .orderBy(Photos.captureTime to SortOrder.ASC_NULLS_LAST, Photos.id to SortOrder.ASC)
            .firstOrNull() ?: return null

        return thumbUrl(photo[Photos.id].value)
    }

    /** Media in one album. */
    fun albumMedia(albumIdVal: Int, limit: Int, offset: Int): List<TvMediaDto> = readTransaction {
        // A missing album returns an empty list, just like an album with no live media.
        val albumNameVal = Albums.select(Albums.name)
            .where { Albums.id eq albumIdVal }
            .firstOrNull()?.get(Albums.name) ?: return@readTransaction emptyList()

        // The id tie-break keeps the order fixed, so limit/offset pages neither repeat nor skip
        // items.
        liveMembersOf(albumIdVal)
            .orderBy(Photos.captureTime to SortOrder.ASC_NULLS_LAST, Photos.id to SortOrder.ASC)
            .limit(limit)
            .offset(offset.toLong())
            .map { mediaOf(it, albumNameVal) }
    }

    /** A random live-media sample across all albums. */
    fun shuffledMedia(limit: Int): List<TvMediaDto> = readTransaction {
        // A photo can sit in several albums; keep one row per photo.
        val seen = HashSet<Int>()
        // Deduplication runs after LIMIT, so the list can hold fewer than limit items. A photo in
        // several albums is tagged with whichever of its albums came first in the random order.
        AlbumPhotos
            .innerJoin(Photos)
            .innerJoin(Users)
            .join(Albums, JoinType.INNER, AlbumPhotos.albumId, Albums.id)
            .selectAll()
            .where { Photos.isTrashed eq false }
            .orderBy(SQLITE_RANDOM to SortOrder.ASC)
            .limit(limit)
            .mapNotNull { row -> if (seen.add(row[Photos.id].value)) mediaOf(row, row[Albums.name]) else null }
    }

    private fun mediaOf(row: ResultRow, albumNameVal: String) = TvMediaDto(
        id = row[Photos.id].value,
        thumbUrl = thumbUrl(row[Photos.id].value),
        screenUrl = screenUrl(row[Photos.id].value),
        isVideo = row[Photos.isVideo],
        captureTime = row[Photos.captureTime],
        owner = row[Users.displayName],
        albumName = albumNameVal
    )

    /** Live media count for one album. */
    fun albumMediaCount(albumIdVal: Int): Long = readTransaction {
        liveMembersOf(albumIdVal).count()
    }

    /**
     * Resolve a media item the TV is allowed to read: it must exist, be live, and belong to at
     * least one album. Returns its owner, storage path, content hash and media type.
     */
    fun albumMediaFile(photoIdVal: Int): TvMediaFile? = readTransaction {
        Photos
            .innerJoin(Users)
            .selectAll()
            .where {
                (Photos.id eq photoIdVal) and (Photos.isTrashed eq false) and
                    (Photos.id inSubQuery AlbumPhotos.select(AlbumPhotos.photoId))
            }
            .firstOrNull()?.let {
                TvMediaFile(
                    ownerId = it[Photos.userId].value,
                    relativePath = it[Photos.filepath],
                    sha256 = it[Photos.sha256],
                    isVideo = it[Photos.isVideo]
                )
            }
    }
}
