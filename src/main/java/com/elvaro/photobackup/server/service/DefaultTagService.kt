/*
 * Applies tag changes to photos and to an operator's tags, each inside one write transaction from
 * the database provider, and writes audit entries only for changes that actually took effect.
 * Every public method first checks that the operator exists, then hands the change to the tag
 * repository and reads its result to decide whether to audit. The photo-level methods load the
 * photo row once and pass it to auditPhotoTag, which builds the message from the media type and
 * capture time. Tag names are trimmed and lowercased before they appear in audit text.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.db.AuditLogRepository
import com.elvaro.photobackup.server.db.DatabaseProvider
import com.elvaro.photobackup.server.db.Photos
import com.elvaro.photobackup.server.db.TagAddResult
import com.elvaro.photobackup.server.db.TagRemoveResult
import com.elvaro.photobackup.server.db.TagRepository
import com.elvaro.photobackup.server.db.TagUpdateOutcome
import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.util.formatCaptureTime
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.slf4j.LoggerFactory

class DefaultTagService(
    private val dbProvider: DatabaseProvider,
    private val tagRepository: TagRepository,
    private val userRepository: UserRepository,
    private val auditLogRepository: AuditLogRepository
) : TagService {

    private val logger = LoggerFactory.getLogger(DefaultTagService::class.java)

    /**
     * Any addTagMapping result other than FAILED counts as success, so adding a tag that is
     * already mapped still returns true. An audit entry is written only when the audit flag is set
     * and the result is INSERTED.
     */
    override fun addTagToPhoto(photoIdVal: Int, tagName: String, operatorId: Int, audit: Boolean): Boolean {
        return dbProvider.writeTransaction {
            if (!userRepository.userExists(operatorId)) {
                logger.warn("addTagToPhoto: profile {} does not exist", operatorId)
                return@writeTransaction false
            }

            // The photo row is read in the same transaction that changes the mapping. A missing
            // photo returns false before any tag write happens.
            val photoRow = Photos.selectAll().where { Photos.id eq photoIdVal }.firstOrNull() ?: run {
                logger.warn("addTagToPhoto: photo ID {} does not exist", photoIdVal)
                return@writeTransaction false
            }

            val addResult = tagRepository.addTagMapping(photoIdVal, tagName, operatorId)
            if (addResult == TagAddResult.FAILED) return@writeTransaction false

            // Audit text uses the normalised name, so "  Beach " is logged as 'beach'.
            val cleanTag = tagName.trim().lowercase()
            if (audit && addResult == TagAddResult.INSERTED) {
                auditPhotoTag(photoRow, operatorId, cleanTag, true)
            }
            true
        }
    }

    /**
     * This method has no audit flag, so every REMOVED result is audited. An unknown operator
     * returns false without a log line.
     */
    override fun removeTagFromPhoto(photoIdVal: Int, tagName: String, operatorId: Int): Boolean {
        return dbProvider.writeTransaction {
            if (!userRepository.userExists(operatorId)) return@writeTransaction false

            val photoRow = Photos.selectAll().where { Photos.id eq photoIdVal }.firstOrNull() ?: run {
                logger.warn("removeTagFromPhoto: photo ID {} does not exist", photoIdVal)
                return@writeTransaction false
            }

            val removeResult = tagRepository.removeTagMapping(photoIdVal, tagName, operatorId)
            if (removeResult == TagRemoveResult.FAILED) return@writeTransaction false

            val cleanTag = tagName.trim().lowercase()
            if (removeResult == TagRemoveResult.REMOVED) {
                auditPhotoTag(photoRow, operatorId, cleanTag, false)
            }
            true
        }
    }

    override fun setPhotoTags(photoIdVal: Int, tags: List<String>, operatorId: Int): SetPhotoTagsOutcome {
        return dbProvider.writeTransaction {
            // An unknown operator is reported as PhotoNotFound, the same outcome as a missing
            // photo.
            if (!userRepository.userExists(operatorId)) return@writeTransaction SetPhotoTagsOutcome.PhotoNotFound

            val photoRow = Photos.selectAll().where { Photos.id eq photoIdVal }.firstOrNull() ?: run {
                logger.warn("setPhotoTags: photo ID {} does not exist", photoIdVal)
                return@writeTransaction SetPhotoTagsOutcome.PhotoNotFound
            }

            // For example, ["Beach", " beach ", "", "Sun"] becomes {"beach", "sun"}: blank entries
            // are dropped and case or space variants collapse.
            val cleanTags = tags.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
            // Only this operator's tags are read. With current {beach, old} and requested {beach,
            // sun}, the code removes old, adds sun and leaves beach alone, so beach gets no audit
            // entry.
            val currentTags = tagRepository.getTagsForPhoto(photoIdVal, operatorId).toSet()

            // 1. Remove dropped tags
            val toRemove = currentTags - cleanTags
            // Removals run before additions. Only calls that report REMOVED or INSERTED produce
            // audit entries.
            for (tagName in toRemove) {
                val result = tagRepository.removeTagMapping(photoIdVal, tagName, operatorId)
                if (result == TagRemoveResult.REMOVED) {
                    auditPhotoTag(photoRow, operatorId, tagName, false)
                }
            }

            // 2. Add new tags
            val toAdd = cleanTags - currentTags
            for (tagName in toAdd) {
                val result = tagRepository.addTagMapping(photoIdVal, tagName, operatorId)
                if (result == TagAddResult.INSERTED) {
                    auditPhotoTag(photoRow, operatorId, tagName, true)
                }
            }

            // The tags are re-read after the changes, so the result shows what the repository
            // stored rather than the requested set.
            val finalTags = tagRepository.getTagsForPhoto(photoIdVal, operatorId)
            return@writeTransaction SetPhotoTagsOutcome.Success(finalTags)
        }
    }

    /**
     * An unknown operator maps to NotFound. When the result is Renamed, the audit text says the
     * tag was merged if result.merged is true and renamed otherwise, using the repository's
     * returned name as the new name.
     */
    override fun renameTag(oldName: String, newName: String, operatorId: Int): TagUpdateOutcome {
        return dbProvider.writeTransaction {
            if (!userRepository.userExists(operatorId)) return@writeTransaction TagUpdateOutcome.NotFound

            val result = tagRepository.renameTag(oldName, newName, operatorId)
            if (result is TagUpdateOutcome.Renamed) {
                val cleanOld = oldName.trim().lowercase()
                val cleanNew = result.name
                if (result.merged) {
                    auditLogRepository.logAction(operatorId, "RENAME_TAG", "Merged tag '$cleanOld' into '$cleanNew'")
                } else {
                    auditLogRepository.logAction(operatorId, "RENAME_TAG", "Renamed tag '$cleanOld' to '$cleanNew'")
                }
            }
            result
        }
    }

    override fun deleteTag(tagName: String, operatorId: Int): Boolean {
        return dbProvider.writeTransaction {
            if (!userRepository.userExists(operatorId)) return@writeTransaction false

            val unmappedCount = tagRepository.deleteTagAndMappings(tagName, operatorId)
            // A negative count means failure. Zero still counts as success and is logged as "0
            // item(s)".
            if (unmappedCount >= 0) {
                val cleanName = tagName.trim().lowercase()
                auditLogRepository.logAction(operatorId, "DELETE_TAG", "Deleted tag '$cleanName' from $unmappedCount item(s)")
                return@writeTransaction true
            }
            false
        }
    }

    /**
     * Logs TAG_MEDIA or UNTAG_MEDIA with the photo id, so the entry is linked to the media item.
     * The text says "video" or "photo" according to isVideo.
     */
    private fun auditPhotoTag(photoRow: ResultRow, operator: Int, cleanTag: String, added: Boolean) {
        val mediaType = if (photoRow[Photos.isVideo]) "video" else "photo"
        val photoTimeStr = formatCaptureTime(photoRow[Photos.captureTime])
        val photoIdVal = photoRow[Photos.id].value

        if (added) {
            auditLogRepository.logAction(operator, "TAG_MEDIA", "Added tag '$cleanTag' to $mediaType taken on $photoTimeStr", photoIdVal)
        } else {
            auditLogRepository.logAction(operator, "UNTAG_MEDIA", "Removed tag '$cleanTag' from $mediaType taken on $photoTimeStr", photoIdVal)
        }
    }

}
