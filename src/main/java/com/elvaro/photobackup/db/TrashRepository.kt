/*
 * Keeps a soft-delete trash for photo rows and runs its permanent removal. Moving to trash sets
 * the isTrashed flag and a trashedAt text timestamp, and restoring clears both. Only rows already
 * flagged can be listed, hard-deleted, bulk-emptied or purged by age. Hard deletion removes the
 * row, then the stored file and thumbnail, writes an audit entry and bumps the owner's library
 * generation. Both emptyTrash and purgeExpiredTrash just loop over permanentlyDeletePhoto and
 * count its successes.
 */
package com.elvaro.photobackup.db

import com.elvaro.photobackup.model.PhotoDto
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNotNull
import org.jetbrains.exposed.v1.core.lessEq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

object TrashRepository {
    private val logger = LoggerFactory.getLogger(TrashRepository::class.java)

    fun moveToTrash(photoIdVal: Int, operatorId: Int?): Boolean = writeTransaction {
        logger.info("moveToTrash: moving photo ID {} to trash by {}", photoIdVal, operatorId)
        // Matching only rows not yet trashed means a second call for the same photo returns false
        // and writes no audit entry.
        val row = Photos.selectAll().where { (Photos.id eq photoIdVal) and (Photos.isTrashed eq false) }.firstOrNull()
        if (row == null) {
            logger.warn("moveToTrash: active photo ID {} not found", photoIdVal)
            return@writeTransaction false
        }
        
        val isVideo = row[Photos.isVideo]
        val captureTime = row[Photos.captureTime]
        // The timestamp is stored as Instant.toString text, which purgeExpiredTrash later compares
        // as a string.
        val now = Instant.now().toString()
        val updatedCount = Photos.update({ Photos.id eq photoIdVal }) {
            it[isTrashed] = true
            it[trashedAt] = now
        }
        
        // A zero count means the row vanished after the select, so the audit entry is skipped and
        // false is returned.
        if (updatedCount > 0) {
            val mediaLabel = if (isVideo) "video" else "photo"
            val photoDateStr = UserRepository.formatCaptureTime(captureTime)
            UserRepository.logAction(operatorId, "TRASH_MEDIA", "Moved $mediaLabel taken on $photoDateStr to trash", photoIdVal)
            true
        } else {
            false
        }
    }

    fun restoreFromTrash(photoIdVal: Int, operatorId: Int?): Boolean = writeTransaction {
        logger.info("restoreFromTrash: restoring photo ID {} by {}", photoIdVal, operatorId)
        // Only rows currently in the trash can be restored, so restoring an active photo returns
        // false.
        val row = Photos.selectAll().where { (Photos.id eq photoIdVal) and (Photos.isTrashed eq true) }.firstOrNull()
        if (row == null) {
            logger.warn("restoreFromTrash: trashed photo ID {} not found", photoIdVal)
            return@writeTransaction false
        }
        
        val isVideo = row[Photos.isVideo]
        val captureTime = row[Photos.captureTime]
        val updatedCount = Photos.update({ Photos.id eq photoIdVal }) {
            it[isTrashed] = false
            // Clearing trashedAt keeps a restored row from matching the age filter in
            // purgeExpiredTrash.
            it[trashedAt] = null
        }
        
        if (updatedCount > 0) {
            val mediaLabel = if (isVideo) "video" else "photo"
            val photoDateStr = UserRepository.formatCaptureTime(captureTime)
            UserRepository.logAction(operatorId, "RESTORE_MEDIA", "Restored $mediaLabel taken on $photoDateStr from trash", photoIdVal)
            true
        } else {
            false
        }
    }

    fun getTrashPhotos(userIdVal: Int): List<PhotoDto> = readTransaction {
        // The inner join with Users supplies owner data for photoOwner. Rows sort newest-trashed
        // first, with ties broken by descending id.
        val photoRows = (Photos innerJoin Users).selectAll()
            .where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq true) }
            .orderBy(Photos.trashedAt to SortOrder.DESC, Photos.id to SortOrder.DESC)
            .toList()
            
        val photoIds = photoRows.map { it[Photos.id].value }
        // Tags for all listed photos are fetched in one batch call, and photos without tags get an
        // empty list.
        val tagsMap = TagRepository.getTagsForPhotos(photoIds, userIdVal)
        
        photoRows.map { row ->
            val pid = row[Photos.id].value
            val tags = tagsMap[pid] ?: emptyList()
            row.toPhotoDto(tags, photoOwner(row))
        }
    }

    fun permanentlyDeletePhoto(
        photoIdVal: Int,
        rootDir: File,
        operatorId: Int?,
        auditAction: String = "DELETE_PERMANENT",
        bySystem: Boolean = false
    ): Boolean = writeTransaction {
        logger.info("permanentlyDeletePhoto: permanently deleting photo ID {}", photoIdVal)
        // Only trashed rows qualify, so an active photo can never be hard-deleted through this
        // path.
        val photoRow = Photos.selectAll().where { (Photos.id eq photoIdVal) and (Photos.isTrashed eq true) }.firstOrNull()
        if (photoRow == null) {
            logger.warn("permanentlyDeletePhoto: trashed photo ID {} not found", photoIdVal)
            return@writeTransaction false
        }

        val userRow = Users.selectAll().where { Users.id eq photoRow[Photos.userId] }.firstOrNull()
        if (userRow == null) {
            logger.warn("permanentlyDeletePhoto: user for photo ID {} not found", photoIdVal)
            return@writeTransaction false
        }

        val ownerId = userRow[Users.id].value
        val relativeFilepath = photoRow[Photos.filepath]
        val sha256 = photoRow[Photos.sha256]
        val isVideo = photoRow[Photos.isVideo]
        val captureTime = photoRow[Photos.captureTime]

        // The row is deleted before any file is touched, so a zero count stops the method with the
        // files left in place.
        val deletedCount = Photos.deleteWhere { Photos.id eq photoIdVal }
        logger.info("permanentlyDeletePhoto: deleted photo ID {} from DB (deleted {} rows)", photoIdVal, deletedCount)
        if (deletedCount == 0) {
            logger.warn("permanentlyDeletePhoto: photo ID {} vanished before deletion", photoIdVal)
            return@writeTransaction false
        }

        // The original lives under the owner's storage folder at its relative path, and the
        // thumbnail is looked up by content hash.
        val rawFile = File(rootDir, "storage/$ownerId/$relativeFilepath")
        if (rawFile.exists()) {
            logger.info("permanentlyDeletePhoto: deleting raw file: {}", rawFile.absolutePath)
            rawFile.delete()
        }

        val thumbnailFile = File(rootDir, "storage/.thumbnails/$ownerId/${sha256}_thumb.jpg")
        if (thumbnailFile.exists()) {
            logger.info("permanentlyDeletePhoto: deleting thumbnail file: {}", thumbnailFile.absolutePath)
            thumbnailFile.delete()
        }

        val typeStr = if (isVideo) "video" else "photo"
        val dateStr = UserRepository.formatCaptureTime(captureTime)
        // Only the PURGE_MEDIA action gets the retention wording, and any other action string gets
        // the generic description.
        val description = if (auditAction == "PURGE_MEDIA") {
            "Purged $typeStr taken on $dateStr after the retention window expired"
        } else {
            "Permanently deleted $typeStr taken on $dateStr"
        }

        // System purges have no operator, so they go through logSystemAction instead of the
        // per-user audit log.
        if (bySystem) {
            UserRepository.logSystemAction(auditAction, description)
        } else {
            UserRepository.logAction(operatorId, auditAction, description)
        }
        // The owner's library generation is bumped once per successfully deleted photo.
        LibraryGenerationRepository.bump(ownerId)
        true
    }

    fun emptyTrash(userIdVal: Int, rootDir: File, operatorId: Int?): Int = writeTransaction {
        val photoRows = Photos.selectAll()
            .where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq true) }
            .toList()

        var count = 0
        for (row in photoRows) {
            val photoId = row[Photos.id].value
            // Each photo goes through the full single-delete path, and only photos where it
            // returns true are counted.
            if (permanentlyDeletePhoto(photoId, rootDir, operatorId)) {
                count++
            }
        }

        logger.info("emptyTrash: permanently removed {} photos from trash for profile {}", count, userIdVal)
        count
    }

    fun purgeExpiredTrash(rootDir: File, retentionDays: Long = 30): Int = writeTransaction {
        // With the default of 30 days, an item trashed 31 days ago falls on or before the cutoff
        // and is purged, while one trashed 29 days ago is kept.
        val cutoffTime = Instant.now().minus(retentionDays, ChronoUnit.DAYS).toString()
        logger.info("purgeExpiredTrash: purging items trashed on or before cutoff: {}", cutoffTime)

        val photoRows = Photos.selectAll()
            .where { 
                (Photos.isTrashed eq true) and 
                (Photos.trashedAt.isNotNull()) and 
                (Photos.trashedAt lessEq cutoffTime)
            }
            .toList()

        var purgedCount = 0
        for (row in photoRows) {
            val photoId = row[Photos.id].value
            if (permanentlyDeletePhoto(photoId, rootDir, operatorId = null, auditAction = "PURGE_MEDIA", bySystem = true)) {
                purgedCount++
            }
        }

        if (purgedCount > 0) {
            logger.info("purgeExpiredTrash: successfully auto-purged {} expired photo(s)", purgedCount)
        }
        purgedCount
    }
}
