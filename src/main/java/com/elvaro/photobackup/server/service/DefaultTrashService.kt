/*
 * Manages the trash lifecycle of a user's media. A move to trash sets a trashed flag and
 * timestamp, a restore clears them, and a permanent deletion removes the database row, its tag
 * links and the files on disk. Each public operation runs in `dbProvider.writeTransaction`. When
 * `operatorId` is not null it must equal the photo owner, and when it is null the ownership check
 * is skipped. `emptyTrash` and `purgeExpiredTrash` select the rows to remove and then call
 * `permanentlyDeletePhoto` once per row. Successful state changes write an audit entry, and each
 * permanent deletion also bumps the owner's library generation.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.PhotoDto
import com.elvaro.photobackup.server.db.AuditLogRepository
import com.elvaro.photobackup.server.db.DatabaseProvider
import com.elvaro.photobackup.server.db.LibraryGenerationRepository
import com.elvaro.photobackup.server.db.Photos
import com.elvaro.photobackup.server.db.TagRepository
import com.elvaro.photobackup.server.db.TrashRepository
import com.elvaro.photobackup.server.util.formatCaptureTime
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNotNull
import org.jetbrains.exposed.v1.core.lessEq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implements `TrashService` by combining direct queries on `Photos` with repository calls; it
 * holds no mutable state of its own beyond the injected collaborators.
 */
class DefaultTrashService(
    private val dbProvider: DatabaseProvider,
    private val trashRepository: TrashRepository,
    private val tagRepository: TagRepository,
    private val libraryGenerationRepository: LibraryGenerationRepository,
    private val auditLogRepository: AuditLogRepository,
    private val screenCacheManager: ScreenCacheManager
) : TrashService {
    private val logger: Logger = LoggerFactory.getLogger(DefaultTrashService::class.java)

    /**
     * Returns false in three cases: no untrashed row matches, the operator is not the owner, or
     * `setTrashStatus` reports no change. An already-trashed photo therefore yields false here,
     * while `trashPhoto` reports it as success.
     */
    override fun moveToTrash(photoIdVal: Int, operatorId: Int?): Boolean = dbProvider.writeTransaction {
        logger.info("moveToTrash: moving photo ID {} to trash by {}", photoIdVal, operatorId)
        val photoRow = Photos.selectAll()
            .where { (Photos.id eq photoIdVal) and (Photos.isTrashed eq false) }
            .firstOrNull()

        if (photoRow == null) {
            logger.warn("moveToTrash: active photo ID {} not found", photoIdVal)
            return@writeTransaction false
        }
        val photoOwnerId = photoRow[Photos.userId].value
        if (operatorId != null && photoOwnerId != operatorId) {
            logger.warn("moveToTrash: operator {} is not the owner {} of photo ID {}", operatorId, photoOwnerId, photoIdVal)
            return@writeTransaction false
        }
        val isVideoVal = photoRow[Photos.isVideo]
        val captureTimeVal = photoRow[Photos.captureTime]
        
        // `Instant.toString()` gives ISO-8601 UTC text. `purgeExpiredTrash` later compares this
        // text against its cutoff string.
        val nowIso = Instant.now().toString()
        val updated = trashRepository.setTrashStatus(photoIdVal, true, nowIso)
        if (updated) {
            val mediaType = if (isVideoVal) "video" else "photo"
            val photoTimeStr = formatCaptureTime(captureTimeVal)
            auditLogRepository.logAction(operatorId, "TRASH_MEDIA", "Moved $mediaType taken on $photoTimeStr to trash", photoIdVal)
            true
        } else {
            false
        }
    }

    /**
     * The checks run in a fixed order: a missing row gives NotFound, then a non-owner gets
     * Forbidden, and only then is an already-trashed photo accepted as Success. So a non-owner is
     * refused even when the photo is already in the trash.
     */
    override fun trashPhoto(photoIdVal: Int, operatorId: Int?): TrashPhotoOutcome = dbProvider.writeTransaction {
        logger.info("trashPhoto: moving photo ID {} to trash by {}", photoIdVal, operatorId)
        val photoRow = Photos.selectAll()
            .where { Photos.id eq photoIdVal }
            .firstOrNull()

        if (photoRow == null) {
            logger.warn("trashPhoto: photo ID {} not found", photoIdVal)
            return@writeTransaction TrashPhotoOutcome.NotFound
        }
        val photoOwnerId = photoRow[Photos.userId].value
        if (operatorId != null && photoOwnerId != operatorId) {
            logger.warn("trashPhoto: operator {} is not the owner {} of photo ID {}", operatorId, photoOwnerId, photoIdVal)
            return@writeTransaction TrashPhotoOutcome.Forbidden
        }
        if (photoRow[Photos.isTrashed]) {
            // Idempotent: already in the trash, nothing to do.
            return@writeTransaction TrashPhotoOutcome.Success
        }

        val isVideoVal = photoRow[Photos.isVideo]
        val captureTimeVal = photoRow[Photos.captureTime]

        val nowIso = Instant.now().toString()
        val updated = trashRepository.setTrashStatus(photoIdVal, true, nowIso)
        if (updated) {
            val mediaType = if (isVideoVal) "video" else "photo"
            val photoTimeStr = formatCaptureTime(captureTimeVal)
            auditLogRepository.logAction(operatorId, "TRASH_MEDIA", "Moved $mediaType taken on $photoTimeStr to trash", photoIdVal)
            TrashPhotoOutcome.Success
        } else {
            // The row was seen by the select but the update changed nothing, for example because
            // it disappeared in between. That case is reported the same way as a missing photo.
            TrashPhotoOutcome.NotFound
        }
    }

    /**
     * Matches only rows whose trashed flag is set, so restoring an active photo returns false
     * rather than succeeding.
     */
    override fun restoreFromTrash(photoIdVal: Int, operatorId: Int?): Boolean = dbProvider.writeTransaction {
        logger.info("restoreFromTrash: restoring photo ID {} by {}", photoIdVal, operatorId)
        val photoRow = Photos.selectAll()
            .where { (Photos.id eq photoIdVal) and (Photos.isTrashed eq true) }
            .firstOrNull()

        if (photoRow == null) {
            logger.warn("restoreFromTrash: trashed photo ID {} not found", photoIdVal)
            return@writeTransaction false
        }
        val photoOwnerId = photoRow[Photos.userId].value
        if (operatorId != null && photoOwnerId != operatorId) {
            logger.warn("restoreFromTrash: operator {} is not the owner {} of photo ID {}", operatorId, photoOwnerId, photoIdVal)
            return@writeTransaction false
        }
        val isVideoVal = photoRow[Photos.isVideo]
        val captureTimeVal = photoRow[Photos.captureTime]

        // Passing null as the timestamp clears `trashedAt`, which keeps the restored row out of
        // `purgeExpiredTrash`'s `isNotNull` filter.
        val updated = trashRepository.setTrashStatus(photoIdVal, false, null)
        if (updated) {
            val mediaType = if (isVideoVal) "video" else "photo"
            val photoTimeStr = formatCaptureTime(captureTimeVal)
            auditLogRepository.logAction(operatorId, "RESTORE_MEDIA", "Restored $mediaType taken on $photoTimeStr from trash", photoIdVal)
            true
        } else {
            false
        }
    }

    /**
     * Delegates straight to the repository and applies no operator check of its own.
     */
    override fun getTrashPhotos(userIdVal: Int): List<PhotoDto> = trashRepository.getTrashPhotos(userIdVal)

    /**
     * A missing row and a row that is not trashed both return NotInTrash, and an ownership
     * mismatch returns Forbidden. The ownership check comes before the trash check, so a non-owner
     * never learns the trash state. Only a trashed row owned by the operator (or any trashed row
     * when `operatorId` is null) is deleted.
     */
    override fun permanentlyDeletePhoto(
        photoIdVal: Int,
        rootDir: File,
        operatorId: Int?,
        auditAction: String,
        bySystem: Boolean
    ): PermanentDeleteOutcome = dbProvider.writeTransaction {
        logger.info("permanentlyDeletePhoto: permanently deleting photo ID {}", photoIdVal)

        val photoRow = Photos.selectAll()
            .where { Photos.id eq photoIdVal }
            .firstOrNull()

        if (photoRow == null) {
            logger.warn("permanentlyDeletePhoto: photo ID {} not found", photoIdVal)
            return@writeTransaction PermanentDeleteOutcome.NotInTrash
        }

        val ownerId = photoRow[Photos.userId].value
        if (operatorId != null && ownerId != operatorId) {
            logger.warn("permanentlyDeletePhoto: operator {} is not owner {} of photo ID {}", operatorId, ownerId, photoIdVal)
            return@writeTransaction PermanentDeleteOutcome.Forbidden
        }

        if (!photoRow[Photos.isTrashed]) {
            logger.warn("permanentlyDeletePhoto: photo ID {} is not in the trash", photoIdVal)
            return@writeTransaction PermanentDeleteOutcome.NotInTrash
        }

        // These values are read before the row is deleted, because the file paths and the audit
        // text still need them afterwards.
        val relativeFilepath = photoRow[Photos.filepath]
        val sha256 = photoRow[Photos.sha256]
        val isVideoVal = photoRow[Photos.isVideo]
        val captureTimeVal = photoRow[Photos.captureTime]

        // A false result means another deletion removed the row after the select, so no files or
        // tags are touched.
        val deleted = trashRepository.deletePhotoRow(photoIdVal)
        if (!deleted) {
            logger.warn("permanentlyDeletePhoto: photo ID {} vanished before deletion", photoIdVal)
            return@writeTransaction PermanentDeleteOutcome.NotInTrash
        }

        // Clean up associations
        tagRepository.removePhotoTags(photoIdVal)

        // 1. Delete raw file
        val filepathStr = ownerId.toString() + "/" + relativeFilepath
        // The raw file lives at `storage/<ownerId>/<filepath>`; owner 7 with filepath
        // `albums/a.jpg` gives `rootDir/storage/7/albums/a.jpg`. Files that do not exist are
        // skipped, and the result of `delete()` is not checked.
        val rawFile = File(rootDir, "storage/$filepathStr")
        if (rawFile.exists()) {
            logger.info("permanentlyDeletePhoto: deleting raw file: {}", rawFile.absolutePath)
            rawFile.delete()
        }
        
        // 2. Delete thumbnail
        val thumbFilename = "${sha256}_thumb.jpg"
        // Thumbnails are keyed by content hash per owner, so the path is rebuilt from `sha256`
        // rather than from the stored filepath.
        val thumbFile = File(rootDir, "storage/.thumbnails/$ownerId/$thumbFilename")
        if (thumbFile.exists()) {
            logger.info("permanentlyDeletePhoto: deleting thumbnail file: {}", thumbFile.absolutePath)
            thumbFile.delete()
        }

        // 3. Delete the hidden ".screen" cache file.
        val screenFilename = "${sha256}_screen.jpg"
        val screenFile = File(rootDir, "storage/.screen/$ownerId/$screenFilename")
        if (screenFile.exists()) {
            logger.info("permanentlyDeletePhoto: deleting screen cache file: {}", screenFile.absolutePath)
            screenFile.delete()
            // The cache manager is told about the removal only when the screen file actually
            // existed.
            screenCacheManager.recordDelete(screenFile)
        }

        val mediaType = if (isVideoVal) "video" else "photo"
        val photoTimeStr = formatCaptureTime(captureTimeVal)
        // The purge wording is chosen only for the exact string "PURGE_MEDIA"; any other action
        // gets the generic deletion text.
        val detail = if (auditAction == "PURGE_MEDIA") {
            "Purged $mediaType taken on $photoTimeStr after the retention window expired"
        } else {
            "Permanently deleted $mediaType taken on $photoTimeStr"
        }
        // System entries carry no operator. Unlike trash and restore, neither branch passes the
        // photo ID, because the row no longer exists.
        if (bySystem) {
            auditLogRepository.logSystemAction(auditAction, detail)
        } else {
            auditLogRepository.logAction(operatorId, auditAction, detail)
        }

        // Increment library generation
        libraryGenerationRepository.bump(ownerId)

        PermanentDeleteOutcome.Success
    }

    /**
     * A non-null operator must be the trash owner, otherwise nothing is deleted and 0 is returned.
     * The rows are loaded into a list before the loop, so deletions do not affect iteration.
     */
    override fun emptyTrash(userIdVal: Int, rootDir: File, operatorId: Int?): Int = dbProvider.writeTransaction {
        if (operatorId != null && userIdVal != operatorId) {
            logger.warn("emptyTrash: operator {} is not user {}", operatorId, userIdVal)
            return@writeTransaction 0
        }

        val trashedRows = Photos.selectAll()
            .where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq true) }
            .toList()
        
        // Counts only Success outcomes. A row that another caller deleted in the meantime returns
        // NotInTrash and is not counted.
        var count = 0
        for (row in trashedRows) {
            val photoId = row[Photos.id].value
            if (permanentlyDeletePhoto(photoId, rootDir, operatorId) is PermanentDeleteOutcome.Success) {
                count++
            }
        }
        logger.info("emptyTrash: permanently removed {} photos from trash for profile {}", count, userIdVal)
        count
    }

    /**
     * Removes every trashed row whose `trashedAt` is at or before now minus `retentionDays`. With
     * `retentionDays` = 30, an item trashed 31 days ago is purged and one trashed 29 days ago
     * stays. With 0, every timestamped trashed item qualifies.
     */
    override fun purgeExpiredTrash(rootDir: File, retentionDays: Long): Int = dbProvider.writeTransaction {
        // `trashedAt` holds ISO-8601 strings, compared here against an ISO cutoff.
        val cutoffIso = Instant.now().minus(retentionDays, ChronoUnit.DAYS).toString()
        logger.info("purgeExpiredTrash: purging items trashed on or before cutoff: {}", cutoffIso)

        val expiredRows = Photos.selectAll()
            .where { (Photos.isTrashed eq true) and Photos.trashedAt.isNotNull() and (Photos.trashedAt lessEq cutoffIso) }
            .toList()

        var purgedCount = 0
        for (row in expiredRows) {
            val photoId = row[Photos.id].value
            // A null operator skips the ownership check, and `bySystem` records the purge as a
            // system action with the retention wording.
            if (permanentlyDeletePhoto(photoId, rootDir, null, "PURGE_MEDIA", bySystem = true) is PermanentDeleteOutcome.Success) {
                purgedCount++
            }
        }
        // The summary is logged only when something was removed, so scheduled runs with nothing to
        // purge add no info line.
        if (purgedCount > 0) {
            logger.info("purgeExpiredTrash: successfully auto-purged {} expired photo(s)", purgedCount)
        }
        purgedCount
    }
}
