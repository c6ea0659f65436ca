/*
 * Stores albums and their photo memberships in Exposed tables, running each operation inside a
 * read or write transaction from the database provider. Reads join Albums to Users to get owner
 * names. They then add non-trashed member counts and cover photos through batched helpers, so a
 * page of albums costs a fixed number of queries. Writes check their inputs first and report a
 * missing album or bad input through a null, zero, false or rejected outcome. The cover photo
 * follows membership: adding photos to an album without a cover picks one, and removing the cover
 * picks a replacement.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.error.ProblemType
import com.elvaro.photobackup.communication.model.AlbumContributor
import com.elvaro.photobackup.communication.model.AlbumDto
import java.time.Instant
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.count
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

/**
 * The tag repository is used only to attach the viewer's tags to cover photos.
 */
class ExposedAlbumRepository(
    private val dbProvider: DatabaseProvider,
    private val tagRepository: TagRepository
) : AlbumRepository {
    private val logger = LoggerFactory.getLogger(ExposedAlbumRepository::class.java)

    /**
     * Returns null, writing nothing, when the trimmed name is blank or the user row is missing.
     * The DTO is built from local values rather than read back, with zero items and no cover
     * because a new album has no members.
     */
    override fun createAlbum(userIdVal: Int, albumName: String): AlbumDto? = dbProvider.writeTransaction {
        val cleanName = albumName.trim()
        if (cleanName.isBlank()) {
            logger.warn("createAlbum: album name is empty")
            return@writeTransaction null
        }

        logger.info("createAlbum: creating album '{}' for profile {}", cleanName, userIdVal)
        // Validate profile
        val displayName = Users.selectAll().where { Users.id eq userIdVal }.firstOrNull()?.get(Users.displayName)
            ?: run {
                logger.warn("createAlbum: profile {} does not exist", userIdVal)
                return@writeTransaction null
            }

        // Instant.toString gives ISO-8601 UTC text, and the same string is both stored and
        // returned, so the DTO matches the row.
        val nowIso = Instant.now().toString()
        val generatedId = Albums.insertAndGetId {
            it[Albums.userId] = userIdVal
            it[Albums.name] = cleanName
            it[Albums.createdAt] = nowIso
        }.value
        logger.info("createAlbum: successfully created album '{}' with ID {}", cleanName, generatedId)

        AlbumDto(
            id = generatedId,
            ownerId = userIdVal,
            ownerName = displayName,
            name = cleanName,
            itemCount = 0L,
            createdAt = nowIso,
            coverPhotoId = null
        )
    }

    /**
     * Yields null when no album has this id.
     */
    override fun getAlbumName(albumIdVal: Int) = dbProvider.readTransaction {
        Albums.selectAll().where { Albums.id eq albumIdVal }.firstOrNull()?.get(Albums.name)
    }

    /**
     * Keyset pagination, newest first by descending id: afterId is the last id of the previous
     * page, and one extra row is fetched to tell whether more exist. With limit 20, a query
     * returning 21 rows gives the first 20 and hasMore = true, and the caller passes the 20th id
     * as afterId next time.
     */
    override fun getAlbums(userIdVal: Int?, viewerId: Int?, limit: Int, afterId: Int?): Pair<List<AlbumDto>, Boolean> = dbProvider.readTransaction {
        val baseQuery = Albums.innerJoin(Users).selectAll()
        // A null user id lists albums of every user.
        if (userIdVal != null) baseQuery.andWhere { Albums.userId eq userIdVal }
        if (afterId != null) baseQuery.andWhere { Albums.id less afterId }

        val rows = baseQuery.orderBy(Albums.id to SortOrder.DESC).limit(limit + 1).toList()
        val hasMore = rows.size > limit
        val pagedRows = if (hasMore) rows.take(limit) else rows
        // Counts are fetched only for albums on this page, in one grouped query.
        val countsById = memberCounts(pagedRows.map { it[Albums.id].value })

        // An album missing from the count map has no non-trashed members, so it shows 0.
        pagedRows.map { it.toAlbumDto(countsById[it[Albums.id].value] ?: 0L) }
            .withCoverPhotos(viewerId) to hasMore
    }

    /**
     * Uses the same count and cover path as getAlbums on a single row, so one album and a list
     * entry produce identical DTOs.
     */
    override fun getAlbum(albumIdVal: Int, viewerId: Int?): AlbumDto? = dbProvider.readTransaction {
        val row = Albums.innerJoin(Users).selectAll()
            .where { Albums.id eq albumIdVal }
            .firstOrNull() ?: return@readTransaction null
        listOf(row.toAlbumDto(memberCounts(listOf(albumIdVal))[albumIdVal] ?: 0L)).withCoverPhotos(viewerId).first()
    }

    /**
     * Distinct owners of non-trashed photos in the album, sorted by display name. Trashed photos
     * do not make their owner a contributor.
     */
    override fun getAlbumContributors(albumIdVal: Int): List<AlbumContributor> = dbProvider.readTransaction {
        AlbumPhotos.innerJoin(Photos).innerJoin(Users)
            .select(Users.id, Users.displayName)
            .where { (AlbumPhotos.albumId eq albumIdVal) and (Photos.isTrashed eq false) }
            .withDistinct()
            .orderBy(Users.displayName to SortOrder.ASC)
            .map { AlbumContributor(ownerId = it[Users.id].value, ownerName = it[Users.displayName]) }
    }

    // Counts non-trashed photos per album in one query rather than one per album.
    private fun memberCounts(albumIds: List<Int>): Map<Int, Long> {
        // An empty id list returns at once without issuing a query.
        if (albumIds.isEmpty()) return emptyMap()
        // The same count expression serves both as the selected column and as the key for reading
        // each group's total.
        val count = AlbumPhotos.photoId.count()
        return AlbumPhotos.innerJoin(Photos)
            .select(AlbumPhotos.albumId, count)
            .where { (AlbumPhotos.albumId inList albumIds) and (Photos.isTrashed eq false) }
            .groupBy(AlbumPhotos.albumId)
            .associate { it[AlbumPhotos.albumId].value to it[count] }
    }

    /**
     * Attaches [AlbumDto.coverPhoto] by fetching every cover photo in one query
     * instead of one query per album.
     */
    private fun List<AlbumDto>.withCoverPhotos(viewerId: Int?): List<AlbumDto> {
        // distinct lets albums sharing a cover fetch it once. With no covers at all, the list
        // comes back unchanged with no query.
        val coverIds = mapNotNull { it.coverPhotoId }.distinct()
        if (coverIds.isEmpty()) return this

        // Trashed covers are excluded, so such an album keeps its coverPhotoId but gets no
        // coverPhoto attached.
        val coverRows = Photos.innerJoin(Users).selectAll()
            .where { (Photos.id inList coverIds) and (Photos.isTrashed eq false) }
            .toList()

        // Tags are looked up per viewer, so an anonymous call attaches covers with empty tag
        // lists.
        val tagsByPhotoId = if (viewerId != null) {
            tagRepository.getTagsForPhotos(coverRows.map { it[Photos.id].value }, viewerId)
        } else {
            emptyMap()
        }

        val coversById = coverRows.associate { row ->
            val id = row[Photos.id].value
            id to row.toPhotoDto(tagsByPhotoId[id] ?: emptyList(), row.photoOwner())
        }

        // Album order is preserved, and albums whose cover was not found are returned as they came
        // in.
        return map { album ->
            val cover = album.coverPhotoId?.let { coversById[it] }
            if (cover == null) album else album.copy(coverPhoto = cover)
        }
    }

    /**
     * Checks existence, then validates every supplied field, and only then writes. A null argument
     * means "leave unchanged", so this path cannot clear a cover to null.
     */
    override fun updateAlbum(albumIdVal: Int, newName: String?, newCoverPhotoId: Int?): AlbumUpdateOutcome = dbProvider.writeTransaction {
        // Existence is the one hard failure: everything below assumes the album row exists.
        Albums.selectAll().where { Albums.id eq albumIdVal }.firstOrNull()
            ?: run {
                logger.warn("updateAlbum: album ID {} does not exist", albumIdVal)
                return@writeTransaction AlbumUpdateOutcome.NotFound
            }

        // Trimming comes before the blank and length checks, so "  Trip  " is stored as "Trip" and
        // counted as 4 characters.
        val cleanName = newName?.trim()

        // Validate every field before touching anything, so a rejected request changes nothing.
        if (cleanName == null && newCoverPhotoId == null) {
            return@writeTransaction AlbumUpdateOutcome.Rejected(
                type = ProblemType.EMPTY_UPDATE,
                field = "/name",
                reason = "Provide a name, a cover photo, or both"
            )
        }
        if (cleanName != null && cleanName.isBlank()) {
            return@writeTransaction AlbumUpdateOutcome.Rejected(
                type = ProblemType.INVALID_ALBUM_NAME,
                field = "/name",
                reason = "Album name cannot be blank"
            )
        }
        // The limit applies to the trimmed name.
        if (cleanName != null && cleanName.length > MAX_NAME_LENGTH) {
            return@writeTransaction AlbumUpdateOutcome.Rejected(
                type = ProblemType.INVALID_ALBUM_NAME,
                field = "/name",
                reason = "Album name cannot exceed 100 characters"
            )
        }
        // The cover must already be a member of this album. Owning the photo is not enough.
        if (newCoverPhotoId != null) {
            val isMember = AlbumPhotos.selectAll().where {
                (AlbumPhotos.albumId eq albumIdVal) and (AlbumPhotos.photoId eq newCoverPhotoId)
            }.any()
            if (!isMember) {
                logger.warn("updateAlbum: photo ID {} is not in album ID {}", newCoverPhotoId, albumIdVal)
                return@writeTransaction AlbumUpdateOutcome.Rejected(
                    type = ProblemType.COVER_NOT_A_MEMBER,
                    field = "/coverPhotoId",
                    reason = "Photo $newCoverPhotoId is not in this album"
                )
            }
        }

        logger.info("updateAlbum: album ID {} -> name={}, coverPhotoId={}", albumIdVal, cleanName, newCoverPhotoId)
        // Only the fields supplied are written. The untouched column keeps its stored value.
        Albums.update({ Albums.id eq albumIdVal }) {
            if (cleanName != null) it[Albums.name] = cleanName
            if (newCoverPhotoId != null) it[Albums.coverPhotoId] = newCoverPhotoId
        }

        // Rereads the joined row so the outcome reflects stored values. first() relies on the
        // existence check earlier in the same transaction.
        AlbumUpdateOutcome.Updated(
            album = Albums.innerJoin(Users).selectAll().where { Albums.id eq albumIdVal }.first().toAlbumDto(),
            renamed = cleanName != null,
            coverChanged = newCoverPhotoId != null
        )
    }

    /**
     * Returns how many memberships were newly created. It returns 0 for a missing album, an empty
     * list, or ids that are all already members, trashed or nonexistent.
     */
    override fun addPhotosToAlbum(albumIdVal: Int, photoIds: List<Int>): Int = dbProvider.writeTransaction {
        // Validate album exists
        val albumRow = Albums.selectAll().where { Albums.id eq albumIdVal }.firstOrNull() ?: run {
            logger.warn("addPhotosToAlbum: album ID {} does not exist", albumIdVal)
            return@writeTransaction 0
        }
        
        if (photoIds.isEmpty()) return@writeTransaction 0
        logger.info("addPhotosToAlbum: adding photo IDs {} to album ID {}", photoIds, albumIdVal)

        // Keeps only existing, non-trashed photos, and the set drops repeated input ids. For input
        // [5, 5, 7, 9] with 9 trashed and 7 already a member, this yields {5, 7}, then only 5 is
        // inserted and the result is 1.
        val validPhotoIds = Photos.selectAll().where { (Photos.id inList photoIds) and (Photos.isTrashed eq false) }
            .map { it[Photos.id].value }
            .toSet()

        var addedCount = 0
        val actuallyAddedIds = mutableListOf<Int>()
        for (pid in validPhotoIds) {
            // Checking each photo before inserting keeps existing memberships from being inserted
            // a second time.
            val alreadyInAlbum = AlbumPhotos.selectAll().where {
                (AlbumPhotos.albumId eq albumIdVal) and (AlbumPhotos.photoId eq pid)
            }.any()

            if (!alreadyInAlbum) {
                AlbumPhotos.insert {
                    it[AlbumPhotos.albumId] = albumIdVal
                    it[AlbumPhotos.photoId] = pid
                }
                addedCount++
                actuallyAddedIds.add(pid)
            }
        }

        // If album has no cover photo yet, set it to the first added photo
        if (albumRow[Albums.coverPhotoId] == null && actuallyAddedIds.isNotEmpty()) {
            val firstCover = actuallyAddedIds.first()
            logger.info("addPhotosToAlbum: setting cover photo of album ID {} to photo ID {}", albumIdVal, firstCover)
            Albums.update({ Albums.id eq albumIdVal }) {
                it[Albums.coverPhotoId] = firstCover
            }
        }
        logger.info("addPhotosToAlbum: successfully added {} photos to album ID {}", addedCount, albumIdVal)
        addedCount
    }

    /**
     * Returns the number of membership rows removed, so an empty album gives 0 and a missing album
     * gives null. Memberships are deleted before the album row so none is left pointing at a
     * removed album.
     */
    override fun deleteAlbum(albumIdVal: Int) = dbProvider.writeTransaction {
        val album = Albums.selectAll().where { Albums.id eq albumIdVal }.firstOrNull()
        if (album == null) {
            logger.warn("deleteAlbum: album ID {} does not exist", albumIdVal)
            return@writeTransaction null
        }
        val name = album[Albums.name]
        val membershipRowsRemoved = AlbumPhotos.deleteWhere { AlbumPhotos.albumId eq albumIdVal }
        Albums.deleteWhere { Albums.id eq albumIdVal }
        logger.info("deleteAlbum: deleted album '{}' (ID {}) and {} membership row(s)", name, albumIdVal, membershipRowsRemoved)
        membershipRowsRemoved
    }

    /**
     * Returns false when the photo was not a member, and true after removing it.
     */
    override fun removePhotoFromAlbum(albumIdVal: Int, photoIdVal: Int): Boolean = dbProvider.writeTransaction {
        logger.info("removePhotoFromAlbum: removing photo ID {} from album ID {}", photoIdVal, albumIdVal)
        val exists = AlbumPhotos.selectAll().where {
            (AlbumPhotos.albumId eq albumIdVal) and (AlbumPhotos.photoId eq photoIdVal)
        }.any()

        if (!exists) {
            logger.warn("removePhotoFromAlbum: photo ID {} was not in album ID {}", photoIdVal, albumIdVal)
            return@writeTransaction false
        }

        val deletedRows = AlbumPhotos.deleteWhere { (AlbumPhotos.albumId eq albumIdVal) and (AlbumPhotos.photoId eq photoIdVal) }
        logger.info("removePhotoFromAlbum: deleted {} relationship rows from AlbumPhotos", deletedRows)

        // If the removed photo was the cover, fall back to another photo still in the album
        val albumRow = Albums.selectAll().where { Albums.id eq albumIdVal }.firstOrNull()
        if (albumRow != null && albumRow[Albums.coverPhotoId]?.value == photoIdVal) {
            // Takes any remaining membership row, with no ordering. If the album is now empty this
            // is null, and the cover is cleared.
            val alternateCover = AlbumPhotos.selectAll().where { AlbumPhotos.albumId eq albumIdVal }.firstOrNull()
                ?.get(AlbumPhotos.photoId)?.value
            logger.info("removePhotoFromAlbum: cover photo removed; resetting album ID {} cover to photo ID {}", albumIdVal, alternateCover)
            Albums.update({ Albums.id eq albumIdVal }) {
                it[Albums.coverPhotoId] = alternateCover
            }
        }
        true
    }
}
