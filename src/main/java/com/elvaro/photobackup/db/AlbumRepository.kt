package com.elvaro.photobackup.db

import com.elvaro.photobackup.model.AlbumContributor
import com.elvaro.photobackup.model.AlbumDto
import java.time.Instant
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.count
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.eqEntityIDValue
import org.jetbrains.exposed.v1.core.inListIds
import org.jetbrains.exposed.v1.core.lessEntityID
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

/** CRUD over the albums DB. */
object AlbumRepository {

    private val logger = LoggerFactory.getLogger(AlbumRepository::class.java)
    private const val MAX_NAME_LENGTH = 100

    /** Creates an album owned by [userIdVal], or null when the profile doesn't exist. */
    fun createAlbum(userIdVal: Int, albumName: String): AlbumDto? = writeTransaction {
        val cleanName = albumName.trim()
        if (cleanName.isEmpty()) {
            logger.warn("createAlbum: album name is empty")
            null
        } else {
            logger.info("createAlbum: creating album '{}' for profile {}", cleanName, userIdVal)

            // Returning from the transaction here happens before the insert, so no album is
            // written for an unknown profile.
            val ownerName = UserRepository.displayNameOf(userIdVal) ?: run {
                logger.warn("createAlbum: profile {} does not exist", userIdVal)
                return@writeTransaction null
            }
            // Stored as an ISO-8601 UTC string, and the same value is returned in the DTO.
            val nowIso = Instant.now().toString()

            val insertedId = Albums.insertAndGetId {
                it.setWithEntityIdValue(Albums.userId, userIdVal)
                it[name] = cleanName
                it[createdAt] = nowIso
            }.value
            logger.info("createAlbum: successfully created album '{}' with ID {}", cleanName, insertedId)

            AlbumDto(
                id = insertedId,
                userId = userIdVal,
                userName = ownerName,
                name = cleanName,
                mediaCount = 0,
                createdAt = nowIso,
                coverPhotoId = null
            )
        }
    }

    /** The name of album [albumIdVal], or null when it doesn't exist. */
    fun getAlbumName(albumIdVal: Int): String? = readTransaction {
        Albums.selectAll()
            .where { Albums.id eqEntityIDValue albumIdVal }
            .firstOrNull()?.get(Albums.name)
    }

    /**
     * One page of albums, newest first. Keyset-paged by album id: pass the last id of
     * the previous page as [afterId] to continue. [userIdVal] narrows to one person's
     * albums. Returns the albums plus whether another page follows.
     */
    fun getAlbums(
        userIdVal: Int? = null,
        viewerId: Int? = null,
        limit: Int = 50,
        afterId: Int? = null,
    ): Pair<List<AlbumDto>, Boolean> = readTransaction {
        var query = Albums.innerJoin(Users).selectAll()
        if (userIdVal != null) {
            query = query.andWhere { Albums.userId eqEntityIDValue userIdVal }
        }
        if (afterId != null) {
            // Strictly less than, because ids descend. The afterId album itself was already on the
            // previous page and is not repeated.
            query = query.andWhere { Albums.id lessEntityID afterId }
        }
        val rows = query
            .orderBy(Albums.id to SortOrder.DESC)
            .limit(limit + 1)
            .toList()
        // One extra row is fetched to detect a following page without a count query. For example,
        // with limit 50, a 51st row sets hasMore and only the first 50 are returned. The last id
        // of that page becomes the next afterId.
        val hasMore = rows.size > limit
        val page = if (hasMore) rows.take(limit) else rows
        // Albums with no live items get no row from memberCounts, so they fall back to 0 here.
        val counts = memberCounts(page.map { it[Albums.id].value })
        val albums = withCoverPhotos(
            page.map { row -> row.toAlbumDto(counts[row[Albums.id].value] ?: 0L) },
            viewerId,
        )
        albums to hasMore
    }

    /** Album [albumIdVal] with its content count and cover photo, or null when it doesn't exist. */
    fun getAlbum(albumIdVal: Int, viewerId: Int? = null): AlbumDto? = readTransaction {
        val row = Albums.innerJoin(Users)
            .selectAll()
            .where { Albums.id eqEntityIDValue albumIdVal }
            .firstOrNull() ?: return@readTransaction null
        val count = memberCounts(listOf(albumIdVal))[albumIdVal] ?: 0L
        // withCoverPhotos maps one-to-one, so the single-element list always yields exactly one
        // album.
        withCoverPhotos(listOf(row.toAlbumDto(count)), viewerId).first()
    }

    /**
     * Every user who uploaded at least one item into album [albumIdVal], deduplicated
     * and sorted. Trashed items are ignored; a user with nothing live in the album has
     * nothing to contribute and is not listed.
     */
    fun getAlbumContributors(albumIdVal: Int): List<AlbumContributor> = readTransaction {
        (AlbumPhotos innerJoin Photos innerJoin Users)
            .select(Users.id, Users.displayName)
            .where {
                (AlbumPhotos.albumId eqEntityIDValue albumIdVal) and (Photos.isTrashed eq false)
            }
            .withDistinct()
            .orderBy(Users.displayName to SortOrder.ASC)
            .map { AlbumContributor(it[Users.id].value, it[Users.displayName]) }
    }

    /**
     * Live-item count per album in [albumIds]. Trashed items don't count.
     */
    private fun memberCounts(albumIds: List<Int>): Map<Int, Long> {
        // An empty id list returns at once without querying, and every caller then treats the
        // count as 0.
        if (albumIds.isEmpty()) return emptyMap()
        val countColumn = AlbumPhotos.photoId.count()
        return (AlbumPhotos innerJoin Photos)
            .select(AlbumPhotos.albumId, countColumn)
            .where { (AlbumPhotos.albumId inListIds albumIds) and (Photos.isTrashed eq false) }
            .groupBy(AlbumPhotos.albumId)
            .associate { it[AlbumPhotos.albumId].value to it[countColumn] }
    }

    /**
     * Fills [AlbumDto.coverPhoto] for the albums whose cover is a live photo.
     * Albums whose cover is missing or trashed are returned unchanged.
     */
    private fun withCoverPhotos(albums: List<AlbumDto>, viewerId: Int?): List<AlbumDto> {
        // Several albums can share one cover, so ids are deduplicated before the IN query.
        val coverIds = albums.mapNotNull { it.coverPhotoId }.distinct()
        if (coverIds.isEmpty()) return albums

        val coverRows = (Photos innerJoin Users)
            .selectAll()
            .where { (Photos.id inListIds coverIds) and (Photos.isTrashed eq false) }
            .toList()
        val tagsByPhoto = TagRepository.getTagsForPhotos(coverRows.map { it[Photos.id].value }, viewerId)
        val coversById = coverRows.associate { row ->
            row[Photos.id].value to row.toPhotoDto(
                tags = tagsByPhoto[row[Photos.id].value].orEmpty(),
                owner = photoOwner(row),
            )
        }
        return albums.map { album ->
            val cover = album.coverPhotoId?.let { coversById[it] } ?: return@map album
            album.copy(coverPhoto = cover)
        }
    }

    /**
     * Renames album [albumIdVal] and/or changes its cover photo. A null argument is
     * left untouched. The new cover must already be a member of the album.
     */
    fun updateAlbum(
        albumIdVal: Int,
        newName: String?,
        newCoverPhotoId: Int?
    ): AlbumUpdateOutcome = writeTransaction {
        val albumRow = Albums.selectAll()
            .where { Albums.id eqEntityIDValue albumIdVal }
            .firstOrNull()
        if (albumRow == null) {
            logger.warn("updateAlbum: album ID {} does not exist", albumIdVal)
            return@writeTransaction AlbumUpdateOutcome.NotFound
        }

        val cleanName = newName?.trim()
        // Order matters. A whitespace-only name trims to "" and is reported as blank, not as an
        // empty update. The length is checked after trimming, counted in UTF-16 chars.
        when {
            cleanName == null && newCoverPhotoId == null ->
                return@writeTransaction AlbumUpdateOutcome.Rejected(
                    "empty-update", "/name", "Provide a name, a cover photo, or both"
                )

            cleanName != null && cleanName.isEmpty() ->
                return@writeTransaction AlbumUpdateOutcome.Rejected(
                    "invalid-album-name", "/name", "Album name cannot be blank"
                )

            cleanName != null && cleanName.length > MAX_NAME_LENGTH ->
                return@writeTransaction AlbumUpdateOutcome.Rejected(
                    "invalid-album-name", "/name",
                    "Album name cannot exceed $MAX_NAME_LENGTH characters"
                )
        }

        if (newCoverPhotoId != null) {
            // Only membership is checked here. It runs after the name checks, so a bad name is
            // reported before a bad cover.
            val isMember = AlbumPhotos.selectAll()
                .where {
                    (AlbumPhotos.albumId eqEntityIDValue albumIdVal) and
                            (AlbumPhotos.photoId eqEntityIDValue newCoverPhotoId)
                }
                .any()
            if (!isMember) {
                logger.warn("updateAlbum: photo ID {} is not in album ID {}", newCoverPhotoId, albumIdVal)
                return@writeTransaction AlbumUpdateOutcome.Rejected(
                    "cover-not-a-member", "/coverPhotoId",
                    "Photo $newCoverPhotoId is not in this album"
                )
            }
        }

        logger.info(
            "updateAlbum: album ID {} -> name={}, coverPhotoId={}",
            albumIdVal, cleanName, newCoverPhotoId
        )
        Albums.update({ Albums.id eqEntityIDValue albumIdVal }) { statement ->
            if (cleanName != null) statement[name] = cleanName
            if (newCoverPhotoId != null) {
                statement.setWithNullableEntityIdValue(Albums.coverPhotoId, newCoverPhotoId)
            }
        }

        // The row is re-read after the update so the returned album holds the stored values joined
        // with the owner, its live item count and its cover photo, as getAlbum without a viewer
        // gives them. first() cannot miss, because the album was found earlier in this transaction.
        val updated = Albums.innerJoin(Users)
            .selectAll()
            .where { Albums.id eqEntityIDValue albumIdVal }
            .first().toAlbumDto(memberCounts(listOf(albumIdVal))[albumIdVal] ?: 0L)
            .let { withCoverPhotos(listOf(it), null).first() }
        AlbumUpdateOutcome.Updated(
            album = updated,
            renamed = cleanName != null,
            coverChanged = newCoverPhotoId != null
        )
    }

    /**
     * Adds existing live photos to an album.
     * Ids that are already in the album are skipped. When the album has no cover
     * yet, the first added photo becomes it.
     *
     * @return how many photos were newly added
     */
    fun addPhotosToAlbum(albumIdVal: Int, photoIds: List<Int>): Int = writeTransaction {
        val albumRow = Albums.selectAll().where { Albums.id eqEntityIDValue albumIdVal }.firstOrNull()
        if (albumRow == null) {
            logger.warn("addPhotosToAlbum: album ID {} does not exist", albumIdVal)
            return@writeTransaction 0
        }
        // The album's existence is checked first, so a missing album is logged even for an empty
        // list.
        if (photoIds.isEmpty()) return@writeTransaction 0
        logger.info("addPhotosToAlbum: adding photo IDs {} to album ID {}", photoIds, albumIdVal)

        // Restrict to photos that actually exist and aren't trashed.
        val validIds = (Photos.selectAll().where {
            (Photos.id inListIds photoIds) and (Photos.isTrashed eq false) }
            .map { it[Photos.id].value }).toSet()

        var addedCount = 0
        val addedIds = mutableListOf<Int>()
        // validIds is a Set, so a repeated id is inserted at most once. Iteration follows the
        // query's result order, not the order of photoIds. For example, [5, 5, 7] with 7 already a
        // member and 5 live returns 1.
        for (pid in validIds) {
            val alreadyInAlbum = AlbumPhotos.selectAll().where {
                (AlbumPhotos.albumId eqEntityIDValue albumIdVal) and (AlbumPhotos.photoId eqEntityIDValue pid) }.any()
            if (!alreadyInAlbum) {
                AlbumPhotos.insert {
                    it.setWithEntityIdValue(AlbumPhotos.albumId, albumIdVal)
                    it.setWithEntityIdValue(AlbumPhotos.photoId, pid) }
                addedCount++
                addedIds.add(pid) } }

        // Auto-set cover to the first added photo if album has none.
        if (albumRow[Albums.coverPhotoId] == null && addedIds.isNotEmpty()) {
            val firstCover = addedIds.first()
            logger.info("addPhotosToAlbum: setting cover photo of album ID {} to photo ID {}", albumIdVal, firstCover)
            Albums.update({ Albums.id eqEntityIDValue albumIdVal }) {
                it.setWithNullableEntityIdValue(Albums.coverPhotoId, firstCover) } }

        logger.info("addPhotosToAlbum: successfully added {} photos to album ID {}", addedCount, albumIdVal)
        addedCount
    }

    /**
     * Deletes album [albumIdVal] together with all of its "AlbumPhotos" membership rows
     * (the media itself is untouched). Returns false when the album didn't exist.
     */
    fun deleteAlbum(albumIdVal: Int, operatorId: Int?): Boolean = writeTransaction {
        val albumRow = Albums.selectAll().where { Albums.id eqEntityIDValue albumIdVal }.firstOrNull()
        if (albumRow == null) {
            logger.warn("deleteAlbum: album ID {} does not exist", albumIdVal)
            return@writeTransaction false
        }

        val deletedAlbumName = albumRow[Albums.name]

        // Delete membership rows first, then the album itself.
        val removed = AlbumPhotos.deleteWhere {
            AlbumPhotos.albumId eqEntityIDValue albumIdVal
        }
        Albums.deleteWhere { Albums.id eqEntityIDValue albumIdVal }
        logger.info("deleteAlbum: deleted album '{}' (ID {}) and {} membership row(s)", deletedAlbumName, albumIdVal, removed)

        // Write to the database audit log
        UserRepository.logAction(
            actorUserId = operatorId,
            actionType = "DELETE_ALBUM",
            actionDetails = "Deleted album '$deletedAlbumName' holding $removed item(s)"
        )
        true
    }

    /**
     * Removes photo [photoIdVal] from album [albumIdVal] (the photo itself is untouched).
     * Returns false when the photo wasn't a member of the album.
     */
    fun removePhotoFromAlbum(albumIdVal: Int, photoIdVal: Int, operatorId: Int?): Boolean = writeTransaction {
        logger.info("removePhotoFromAlbum: removing photo ID {} from album ID {}", photoIdVal, albumIdVal)

        val exists = AlbumPhotos.selectAll().where {
            (AlbumPhotos.albumId eqEntityIDValue albumIdVal) and (AlbumPhotos.photoId eqEntityIDValue photoIdVal)
        }.any()

        if (exists) {
            val albumRow = Albums.selectAll().where {
                Albums.id eqEntityIDValue albumIdVal }.firstOrNull()
            // A membership row can exist while the album lookup comes back empty, and the audit
            // then uses "unknown".
            val albumNameStr = albumRow?.get(Albums.name) ?: "unknown"

            val photoRow = Photos.selectAll().where {
                Photos.id eqEntityIDValue photoIdVal }.firstOrNull()

            // The photo details are read before the membership delete so the audit text can
            // describe the media.
            val photoCaptureTime = photoRow?.get(Photos.captureTime)
            val photoIsVideo = photoRow?.get(Photos.isVideo) ?: false
            val mediaType = if (photoIsVideo) "video" else "photo"

            // Capture the details of the media before removing it

            val deleted = AlbumPhotos.deleteWhere {
                (AlbumPhotos.albumId eqEntityIDValue albumIdVal) and
                    (AlbumPhotos.photoId eqEntityIDValue photoIdVal)
            }
            logger.info("removePhotoFromAlbum: deleted {} relationship rows from AlbumPhotos", deleted)

            // If the removed photo was the cover, reset it to the id of another
            // photo still in the album (or null when the album emptied out).
            val albumUpdated = Albums.selectAll().where { Albums.id eqEntityIDValue albumIdVal }.firstOrNull()
            if (albumUpdated != null && albumUpdated[Albums.coverPhotoId]?.value == photoIdVal) {
                // No ordering is given, so any remaining membership row may become the cover,
                // trashed or not. The cover is null when none remain.
                val remaining = AlbumPhotos.selectAll().where {
                    AlbumPhotos.albumId eqEntityIDValue albumIdVal }.firstOrNull()
                val newCover = remaining?.get(AlbumPhotos.photoId)?.value
                logger.info("removePhotoFromAlbum: cover photo removed; resetting album ID {} cover to photo ID {}", albumIdVal, newCover)
                Albums.update({ Albums.id eqEntityIDValue albumIdVal }) {
                    it.setWithNullableEntityIdValue(Albums.coverPhotoId, newCover) } }

            // The audit entry is written only when a row was actually removed in this transaction.
            if (deleted > 0) {
            val formattedTimeStr = UserRepository.formatCaptureTime(photoCaptureTime)

            // Write to the database audit log
            UserRepository.logAction(
                actorUserId = operatorId,
                actionType = "REMOVE_FROM_ALBUM",
                actionDetails = "Removed $mediaType taken on $formattedTimeStr from album '$albumNameStr'",
                targetMediaId = photoIdVal
            ) }
            true
        } else {
            logger.warn("removePhotoFromAlbum: photo ID {} was not in album ID {}", photoIdVal, albumIdVal)
            false } }

}
