/*
 * Handles edits to a stored photo inside a database write transaction. updatePhoto looks up the
 * photo and checks ownership. It then applies any trash change through trashService and any
 * capture-time change through updatePhotoDateTime. That second step moves the file into a
 * year/month/day folder under the owner's storage and records the new path and an audit entry.
 * recordSyncReport only writes an audit entry.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.PhotoDto
import com.elvaro.photobackup.server.db.AuditLogRepository
import com.elvaro.photobackup.server.db.DatabaseProvider
import com.elvaro.photobackup.server.db.PhotoRepository
import com.elvaro.photobackup.server.db.Photos
import com.elvaro.photobackup.server.db.TagRepository
import com.elvaro.photobackup.server.db.Users
import com.elvaro.photobackup.server.db.photoOwner
import com.elvaro.photobackup.server.db.toPhotoDto
import com.elvaro.photobackup.server.util.formatCaptureTime
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.slf4j.LoggerFactory
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Default [MediaService]. */
class DefaultMediaService(
    private val dbProvider: DatabaseProvider,
    private val photoRepository: PhotoRepository,
    private val tagRepository: TagRepository,
    private val auditLogRepository: AuditLogRepository,
    private val trashService: TrashService,
) : MediaService {

    private val logger = LoggerFactory.getLogger(DefaultMediaService::class.java)

    /**
     * A null operatorId skips both ownership checks. A non-null one must match the photo's owner,
     * otherwise the result is Forbidden here or null in the date update.
     */
    override fun updatePhoto(
        photoIdVal: Int,
        captureTime: String?,
        trashed: Boolean?,
        rootDir: File,
        operatorId: Int?,
    ): PhotoUpdateOutcome = dbProvider.writeTransaction {
        val location = photoRepository.fileLocation(photoIdVal) ?: return@writeTransaction PhotoUpdateOutcome.NotFound
        if (operatorId != null && location.ownerId != operatorId) return@writeTransaction PhotoUpdateOutcome.Forbidden

        // Trash state changes go through the trash service.
        when (trashed) {
            true -> trashService.moveToTrash(photoIdVal, operatorId)
            false -> trashService.restoreFromTrash(photoIdVal, operatorId)
            null -> Unit
        }

        // Without a new capture time, the photo is re-read after any trash change, so the result
        // reflects it.
        val updated = if (captureTime != null) {
            updatePhotoDateTime(photoIdVal, captureTime, rootDir, operatorId)
        } else {
            photoRepository.getPhotoById(photoIdVal, operatorId, true)
        }
        // A null from the date update, such as a rejected target folder, is reported as NotFound,
        // and the trash change above is rolled back with it.
        if (updated != null) PhotoUpdateOutcome.Success(updated) else PhotoUpdateOutcome.NotFound.also { rollback() }
    }

    /**
     * Updates the capture time and moves the file on disk into the matching
     * year/month/day folder so the folder structure stays consistent.
     */
    private fun updatePhotoDateTime(photoIdVal: Int, newCaptureTime: String, rootDir: File, operatorId: Int?): PhotoDto? = dbProvider.writeTransaction {
        logger.info("updatePhotoDateTime: updating photo ID {} to {} by profile {}", photoIdVal, newCaptureTime, operatorId)

        // The photo and owner rows are re-read here. A missing photo row or owner row returns
        // null.
        val photoRow = Photos.selectAll().where { Photos.id eq photoIdVal }.firstOrNull() ?: return@writeTransaction null
        val userRow = Users.selectAll().where { Users.id eq photoRow[Photos.userId] }.firstOrNull() ?: return@writeTransaction null
        val owner = userRow.photoOwner()

        if (operatorId != null && owner.id != operatorId) {
            logger.warn("updatePhotoDateTime: operator {} is not owner {} of photo ID {}", operatorId, owner.id, photoIdVal)
            return@writeTransaction null
        }

        val oldRelativePath = photoRow[Photos.filepath]
        val filename = photoRow[Photos.filename]

        // The folders are taken by position from a "YYYY-MM-DD…" string. "2023-07-15T10:00" gives
        // 2023/07/15/<filename>. "2023" gives 2023/unsorted/unsorted, and an empty string gives
        // unsorted in all three places.
        val cleanDate = newCaptureTime.trim()
        val year = cleanDate.take(4).ifEmpty { "unsorted" }
        val month = if (cleanDate.length >= 7) cleanDate.substring(5, 7) else "unsorted"
        val day = if (cleanDate.length >= 10) cleanDate.substring(8, 10) else "unsorted"
        val newRelativePath = "$year/$month/$day/$filename"

        val storageBaseDir = File(rootDir, "storage/${owner.id}")
        val oldFile = File(storageBaseDir, oldRelativePath)
        val newStorageDir = File(storageBaseDir, "$year/$month/$day")
        // Both paths are compared after canonical resolution. A folder that resolves outside
        // storage/<ownerId>, for example through ".." segments in the date, returns null.
        if (!newStorageDir.canonicalFile.toPath().startsWith(storageBaseDir.canonicalFile.toPath())) {
            logger.warn("updatePhotoDateTime: capture time {} does not map to a folder inside storage for photo ID {}", newCaptureTime, photoIdVal)
            return@writeTransaction null
        }
        // The target folder is created even if no file ends up moving.
        newStorageDir.mkdirs()
        val newFile = File(newStorageDir, filename)

        // Nothing moves if the old file is absent or already at the target path. The database is
        // still updated below either way.
        if (oldFile.exists() && oldFile.absolutePath != newFile.absolutePath) {
            try {
                // REPLACE_EXISTING overwrites a file of the same name already in the target day
                // folder. If the move throws, the fallback copies with overwrite and then deletes
                // the source.
                Files.move(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } catch (e: Exception) {
                oldFile.copyTo(newFile, overwrite = true)
                oldFile.delete()
            }
        }

        // The trimmed date and the new relative path are stored together, so the row points at
        // where the file was moved.
        photoRepository.updatePhotoDateTime(photoIdVal, cleanDate, newRelativePath)
        val photoTimeStr = formatCaptureTime(cleanDate)
        // Attributed to the profile that made the change.
        auditLogRepository.logAction(operatorId, "UPDATE_DATETIME", "Updated date/time to $photoTimeStr", photoIdVal)

        // The row is read again so the returned DTO carries the new date and path. Tags are loaded
        // only when an operator is known, otherwise the list is empty.
        val updatedPhotoRow = Photos.selectAll().where { Photos.id eq photoIdVal }.first()
        updatedPhotoRow.toPhotoDto(
            operatorId?.let { tagRepository.getTagsForPhoto(photoIdVal, it) } ?: emptyList(),
            owner,
        )
    }

    /**
     * Only writes an audit entry. The counts and the time are taken as given, without checking
     * them against stored photos.
     */
    override fun recordSyncReport(userId: Int, syncedCount: Int, completedAt: String) {
        auditLogRepository.logAction(userId, "SYNC_COMPLETE", "Completed sync of $syncedCount photo(s) at $completedAt")
    }
}
