/*
 * Runs each album operation inside one write transaction from dbProvider: it first checks that the
 * owner or album exists, then changes data through the repositories, and writes an audit entry
 * only when something actually changed. When a checked record is missing, the method logs a
 * warning and returns false, null or a NotFound outcome instead of throwing. Values needed for
 * audit text, such as the album name or the photo kind and capture time, are read before the
 * change in the same transaction, so they describe the record being changed.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.db.AlbumRepository
import com.elvaro.photobackup.server.db.AlbumUpdateOutcome
import com.elvaro.photobackup.server.db.AuditLogRepository
import com.elvaro.photobackup.server.db.DatabaseProvider
import com.elvaro.photobackup.server.db.PhotoRepository
import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.util.formatCaptureTime

import org.slf4j.LoggerFactory

class DefaultAlbumService(
    private val dbProvider: DatabaseProvider,
    private val albumRepository: AlbumRepository,
    private val auditLogRepository: AuditLogRepository,
    private val photoRepository: PhotoRepository,
    private val userRepository: UserRepository
) : AlbumService {

    private val logger = LoggerFactory.getLogger(DefaultAlbumService::class.java)

    /**
     * The profile check and the insert share one transaction. A null album after the check passed
     * is treated as impossible, and error() throws an IllegalStateException.
     */
    override fun createAlbum(ownerId: Int, name: String): AlbumCreateOutcome {
        return dbProvider.writeTransaction {
            if (!userRepository.userExists(ownerId)) {
                logger.warn("createAlbum: profile {} does not exist", ownerId)
                return@writeTransaction AlbumCreateOutcome.ProfileNotFound
            }
            // The trimmed name is the value both stored and written to the audit entry.
            val clean = name.trim()
            val album = albumRepository.createAlbum(ownerId, clean)
                ?: error("createAlbum returned null for a validated name and an existing profile")
            auditLogRepository.logAction(ownerId, "CREATE_ALBUM", "Created album: $clean")
            AlbumCreateOutcome.Created(album)
        }
    }

    override fun updateAlbum(albumIdVal: Int, newName: String?, newCoverPhotoId: Int?, operatorId: Int?): AlbumUpdateOutcome {
        return dbProvider.writeTransaction {
            val outcome = albumRepository.updateAlbum(albumIdVal, newName, newCoverPhotoId)
            // Only an Updated outcome is audited; any other outcome from the repository is
            // returned as is. The audit text lists only what changed, e.g. renamed with a new
            // cover gives "Album 7 renamed to 'Trip', cover set to photo 12".
            if (outcome is AlbumUpdateOutcome.Updated) {
                val changes = buildList {
                    if (outcome.renamed) add("renamed to '${outcome.album.name}'")
                    if (outcome.coverChanged) add("cover set to photo ${outcome.album.coverPhotoId}")
                }
                auditLogRepository.logAction(
                    operatorId, "UPDATE_ALBUM", "Album ${outcome.album.id} ${changes.joinToString(", ")}"
                )
                // Re-read the album so the result reflects its current state.
                val album = albumRepository.getAlbum(albumIdVal, operatorId) ?: outcome.album
                // If the re-read returns null, the album copy from the update outcome is used.
                AlbumUpdateOutcome.Updated(album, outcome.renamed, outcome.coverChanged)
            } else {
                outcome
            }
        }
    }

    override fun deleteAlbum(albumIdVal: Int, operatorId: Int?): Boolean {
        return dbProvider.writeTransaction {
            // The name serves as the existence check, and it is the only way the audit entry can
            // still name the album once it has been deleted.
            val name = albumRepository.getAlbumName(albumIdVal)
            if (name == null) {
                logger.warn("deleteAlbum: album ID {} does not exist", albumIdVal)
                return@writeTransaction false
            }
            val deleted = albumRepository.deleteAlbum(albumIdVal)
            // A null count from deleteAlbum means nothing was removed; the method then returns
            // false and writes no audit entry.
            if (deleted != null) {
                auditLogRepository.logAction(
                    operatorId, "DELETE_ALBUM", "Deleted album '$name' holding $deleted item(s)"
                )
                true
            } else {
                false
            }
        }
    }

    override fun addPhotosToAlbum(albumIdVal: Int, photoIds: List<Int>, operatorId: Int?): Int? {
        return dbProvider.writeTransaction {
            val name = albumRepository.getAlbumName(albumIdVal)
            if (name == null) {
                logger.warn("addPhotosToAlbum: album ID {} does not exist", albumIdVal)
                return@writeTransaction null
            }
            // The repository's count can be smaller than photoIds.size. A count of 0 skips the
            // audit entry but still returns 0, which callers can tell apart from null for a
            // missing album.
            val added = albumRepository.addPhotosToAlbum(albumIdVal, photoIds)
            if (added > 0) {
                auditLogRepository.logAction(operatorId, "ADD_TO_ALBUM", "Added $added photos/videos to album: $name")
            }
            added
        }
    }

    override fun addPhotoToAlbum(albumIdVal: Int, photoIdVal: Int, operatorId: Int?): AlbumPhotoAddOutcome {
        return dbProvider.writeTransaction {
            val name = albumRepository.getAlbumName(albumIdVal)
            if (name == null) {
                logger.warn("addPhotoToAlbum: album ID {} does not exist", albumIdVal)
                return@writeTransaction AlbumPhotoAddOutcome.AlbumNotFound
            }
            // A null file location is the test for the photo not existing.
            if (photoRepository.fileLocation(photoIdVal) == null) {
                logger.warn("addPhotoToAlbum: photo ID {} does not exist", photoIdVal)
                return@writeTransaction AlbumPhotoAddOutcome.PhotoNotFound
            }
            val added = albumRepository.addPhotosToAlbum(albumIdVal, listOf(photoIdVal))
            if (added > 0) {
                auditLogRepository.logAction(operatorId, "ADD_TO_ALBUM", "Added photo $photoIdVal to album: $name")
            }
            // Success is returned whatever added is, so a repeated add still succeeds; only a
            // positive count writes an audit entry.
            AlbumPhotoAddOutcome.Success
        }
    }

    override fun removePhotoFromAlbum(albumIdVal: Int, photoIdVal: Int, operatorId: Int?): Boolean {
        return dbProvider.writeTransaction {
            val name = albumRepository.getAlbumName(albumIdVal)
            if (name == null) {
                logger.warn("removePhotoFromAlbum: album ID {} does not exist", albumIdVal)
                return@writeTransaction false
            }
            // Read the photo before removing its membership, for the audit entry.
            val photo = photoRepository.getPhotoById(photoIdVal, includeTrashed = true)
            val removed = albumRepository.removePhotoFromAlbum(albumIdVal, photoIdVal)
            // An audit entry is written only if the membership was removed and the photo record
            // was found.
            if (removed && photo != null) {
                // The item may be a photo or a video.
                val kind = if (photo.isVideo) "video" else "photo"
                auditLogRepository.logAction(
                    operatorId, "REMOVE_FROM_ALBUM",
                    "Removed $kind taken on ${formatCaptureTime(photo.captureTime)} from album '$name'",
                    photoIdVal = photoIdVal
                )
            }
            // true reports only that the album exists, whether or not the item was a member.
            true
        }
    }
}
