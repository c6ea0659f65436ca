/*
 * Keeps a separate tag list for each profile and links those tags to photos, using the Exposed
 * tables Users, Photos, Tags and PhotoTags. Each public method opens its own readTransaction or
 * writeTransaction and normalises the tag name. It then resolves the operator or viewer through
 * existingUserId and works only on Tags rows owned by that user. The private helpers
 * existingUserId, tagIdFor and auditPhotoTag query without opening a transaction, so they rely on
 * being called inside one of the public methods. Writes that change something also record an audit
 * entry through UserRepository.logAction. Reserved tags are hidden from getAllTags and cannot be
 * renamed or deleted, but addTagToPhoto does not check for them.
 */
package com.elvaro.photobackup.db

import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

object TagRepository {
    private val logger = LoggerFactory.getLogger(TagRepository::class.java)
    /**
     * Only addTagToPhoto and renameTag check this limit; the other writers simply find no row for
     * an over-long name.
     */
    private const val MAX_TAG_LENGTH = 100
    
    const val FAVOURITE_TAG = "favourite"
    /**
     * Names are compared after normalise, so an input of " Favourite" also counts as reserved.
     */
    val RESERVED_TAGS = setOf(FAVOURITE_TAG)
    
    private fun normalise(tagName: String): String {
        // For example, "  Beach " becomes "beach"; every lookup and insert uses this form, so
        // names differing only in case or outer spaces share one row, and an all-space name
        // becomes empty.
        return tagName.trim().lowercase()
    }
    
    /** Returns the given user ID if such a user exists, otherwise null. */
    private fun existingUserId(userIdVal: Int?): Int? {
        // A null ID returns null without a query; otherwise one existence query runs in the
        // caller's transaction.
        return userIdVal?.takeIf { 
            Users.selectAll().where { Users.id eq it }.any()
        }
    }
    
    // Tags
    
    /**
     * Get all tags for a specific user ID.
     */
    fun getAllTags(userIdVal: Int): List<String> {
        return readTransaction {
            // Reserved names are filtered out and the rest sorted in memory, in natural String
            // order, after all of the user's tag names are loaded.
            Tags.selectAll().where { (Tags.userId eq userIdVal) }
                .map { it[Tags.name] }
                .filterNot { it in RESERVED_TAGS }
                .sorted()
        }
    }
    
    private fun tagIdFor(userId: Int, cleanTag: String): Int {
        // Lookup is by owner and normalised name, so two profiles using the same name get two
        // distinct rows.
        val existingTag = Tags.selectAll().where {
            (Tags.userId eq userId) and (Tags.name eq cleanTag)
        }.firstOrNull()
        
        return if (existingTag != null) {
            existingTag[Tags.id].value
        } else {
            // Only reached when no row matched, so one user never gets a second row with the same
            // name from this path.
            val newId = Tags.insertAndGetId {
                it[name] = cleanTag
                it[Tags.userId] = userId
            }.value
            logger.info("tagIdFor: created tag '{}' with ID {} for profile {}", cleanTag, newId, userId)
            newId
        }
    }
    
    // Photo Tags
    
    /**
     * Map an existing or new tag to a photo. Creates the tag if it does not exist.
     */
    fun addTagToPhoto(photoIdVal: Int, tagName: String, operatorId: Int?, audit: Boolean = true): Boolean {
        // Checks run in the order name, operator, photo, and each failure returns false before
        // anything is written.
        return writeTransaction {
            val cleanTag = normalise(tagName)
            if (cleanTag.isEmpty() || cleanTag.length > MAX_TAG_LENGTH) return@writeTransaction false
            
            val userId = existingUserId(operatorId) ?: run {
                logger.warn("addTagToPhoto: profile {} does not exist", operatorId)
                return@writeTransaction false
            }
            
            val photoRow = Photos.selectAll().where {
                Photos.id eq photoIdVal
            }.firstOrNull() ?: run {
                logger.warn("addTagToPhoto: photo ID {} does not exist", photoIdVal)
                return@writeTransaction false
            }
            
            // The tag is created only after the operator and photo are known to exist, so a
            // rejected call leaves no new tag row.
            val tagId = tagIdFor(userId, cleanTag)
            
            // Ensure the mapping doesn't already exist
            val exists = PhotoTags.selectAll().where { 
                (PhotoTags.photoId eq photoIdVal) and (PhotoTags.tagId eq tagId) 
            }.any()
            
            // An existing mapping still returns true, making repeat calls idempotent, and only an
            // actual insert is logged as added and audited.
            if (!exists) {
                PhotoTags.insert {
                    it[PhotoTags.photoId] = photoIdVal
                    it[PhotoTags.tagId] = tagId
                }
                logger.info("addTagToPhoto: mapped tag '{}' to photo ID {}", cleanTag, photoIdVal)
                // Passing audit = false adds the mapping without a TAG_MEDIA entry.
                if (audit) {
                    auditPhotoTag(photoRow, operatorId, cleanTag, added = true)
                }
            } else {
                logger.info("addTagToPhoto: tag '{}' already mapped to photo ID {}", cleanTag, photoIdVal)
            }
            
            true
        }
    }
    
    /** Remove a tag mapping from a photo. Returns true if the tag is no longer mapped to the photo. */
    fun removeTagFromPhoto(photoIdVal: Int, tagName: String, operatorId: Int?): Boolean {
        return writeTransaction {
            val cleanTag = normalise(tagName)
            // An unknown operator on the next line returns false without a warning, unlike
            // addTagToPhoto.
            if (cleanTag.isEmpty()) return@writeTransaction false
            
            val userId = existingUserId(operatorId) ?: return@writeTransaction false
            
            val photoRow = Photos.selectAll().where {
                Photos.id eq photoIdVal
            }.firstOrNull() ?: run {
                logger.warn("removeTagFromPhoto: photo ID {} does not exist", photoIdVal)
                return@writeTransaction false
            }
            
            // A tag the user never had returns true, since it is then not mapped to the photo
            // either.
            val tag = Tags.selectAll().where {
                (Tags.userId eq userId) and (Tags.name eq cleanTag)
            }.firstOrNull() ?: return@writeTransaction true
            
            val rowsDeleted = PhotoTags.deleteWhere { 
                (PhotoTags.photoId eq photoIdVal) and (PhotoTags.tagId eq tag[Tags.id].value) 
            }
            // The UNTAG_MEDIA entry is written only when a mapping was really deleted, so a repeat
            // call audits nothing.
            if (rowsDeleted > 0) {
                logger.info("removeTagFromPhoto: unmapped tag '{}' from photo ID {}", cleanTag, photoIdVal)
                auditPhotoTag(photoRow, operatorId, cleanTag, added = false)
            }
            
            true
        }
    }
    
    /** Write a TAG_MEDIA / UNTAG_MEDIA audit entry using a capture-time date label. */
    private fun auditPhotoTag(photoRow: ResultRow, operator: Int?, cleanTag: String, added: Boolean) {
        // The media word and capture date only shape the message text; the photo's ID is passed to
        // logAction separately.
        val mediaType = if (photoRow[Photos.isVideo]) "video" else "photo"
        val dateLabel = UserRepository.formatCaptureTime(photoRow[Photos.captureTime])
        if (added) {
            UserRepository.logAction(
                operator, "TAG_MEDIA",
                "Added tag '$cleanTag' to $mediaType taken on $dateLabel",
                photoRow[Photos.id].value
            )
        } else {
            UserRepository.logAction(
                operator, "UNTAG_MEDIA",
                "Removed tag '$cleanTag' from $mediaType taken on $dateLabel",
                photoRow[Photos.id].value
            )
        }
    }
    
    /**
     * Rename a tag for one profile. Profiles have independent tag namespaces, so the same tag
     * name can belong to different profiles without affecting each other.
     *
     * If the new name already exists within the profile's tag namespace, we merge,
     * i.e. every photo mapping for the old tag is repointed to the existing tag.
     *
     * Returns Renamed(newName, merged) on success, NotFound if the tag doesn't exist,
     * or Rejected if the new name is not allowed.
     */
    fun renameTag(oldName: String, newName: String, operatorId: Int?): TagUpdateOutcome {
        // Validation of the new name and reserved checks come before any query; an unknown
        // operator or missing old tag gives NotFound rather than Rejected.
        return writeTransaction {
            val cleanOld  = normalise(oldName)
            val cleanNew  = normalise(newName)
            if (cleanNew.isEmpty())      return@writeTransaction TagUpdateOutcome.Rejected("Tag name cannot be blank")
            if (cleanNew.length > MAX_TAG_LENGTH) return@writeTransaction TagUpdateOutcome.Rejected("Tag name cannot exceed $MAX_TAG_LENGTH characters")
            if (cleanOld in RESERVED_TAGS) return@writeTransaction TagUpdateOutcome.Rejected("'$cleanOld' is reserved and cannot be renamed")
            if (cleanNew in RESERVED_TAGS) return@writeTransaction TagUpdateOutcome.Rejected("'$cleanNew' is reserved and cannot be used as a tag name")
            
            val userId = existingUserId(operatorId) ?: return@writeTransaction TagUpdateOutcome.NotFound
            
            val oldTag = Tags.selectAll().where { 
                (Tags.userId eq userId) and (Tags.name eq cleanOld) 
            }.firstOrNull() ?: return@writeTransaction TagUpdateOutcome.NotFound
            
            // This return must come before the target lookup. With equal names that lookup would
            // find the old tag itself, and the merge branch would delete its mappings and its row.
            // For example, "Beach" to " beach" returns here with no write and no audit entry.
            if (cleanOld == cleanNew) return@writeTransaction TagUpdateOutcome.Renamed(cleanNew, false)
            
            val oldTagId = oldTag[Tags.id].value
            
            // Does the target tag already exist within this profile?
            val existingNewTag = Tags.selectAll().where {
                (Tags.userId eq userId) and (Tags.name eq cleanNew)
            }.firstOrNull()
            
            if (existingNewTag == null) {
                // Simple rename
                logger.info("renameTag: '{}' -> '{}' for {}", cleanOld, cleanNew, operatorId)
                // The row keeps its ID, so existing PhotoTags mappings follow the new name with no
                // change.
                Tags.update({ Tags.id eq oldTagId }) { it[name] = cleanNew }
                UserRepository.logAction(operatorId, "RENAME_TAG", "Renamed tag '$cleanOld' to '$cleanNew'")
                TagUpdateOutcome.Renamed(cleanNew, merged = false)
            } else {
                // Merge old into existing tag
                val existingNewTagId = existingNewTag[Tags.id].value
                logger.info("renameTag: merging '{}' into existing tag '{}' for {}", cleanOld, cleanNew, operatorId)
                // Example: the old tag maps photos {1,2} and the target maps {2,3}. Only photo 1
                // is inserted for the target, giving {1,2,3}, so no duplicate photo and tag pair
                // is created.
                val alreadyMapped = PhotoTags.selectAll().where { PhotoTags.tagId eq existingNewTagId }
                    .map { it[PhotoTags.photoId].value }.toSet()
                PhotoTags.selectAll().where { PhotoTags.tagId eq oldTagId }.map { it[PhotoTags.photoId].value }
                    .filterNot { it in alreadyMapped }
                    .forEach { photoId ->
                        PhotoTags.insert {
                            it[PhotoTags.photoId] = photoId
                            it[PhotoTags.tagId]   = existingNewTagId
                        }
                    }
                // Old mappings are removed before the old tag row, so no mapping is left pointing
                // at the deleted tag.
                PhotoTags.deleteWhere { PhotoTags.tagId eq oldTagId }
                Tags.deleteWhere { id eq oldTagId }
                UserRepository.logAction(operatorId, "RENAME_TAG", "Merged tag '$cleanOld' into '$cleanNew'")
                TagUpdateOutcome.Renamed(cleanNew, merged = true)
            }
        }
    }
    
    /**
     * Delete a tag from one profile's tag namespace and remove its mappings from that
     * profile's photos only. Returns true if the tag existed.
     */
    fun deleteTag(tagName: String, operatorId: Int?): Boolean {
        return writeTransaction {
            // There is no blank check here; an empty name finds no tag and returns false with a
            // warning.
            val clean = normalise(tagName)
            if (clean in RESERVED_TAGS) {
                logger.warn("deleteTag: refusing to delete reserved tag '{}'", clean)
                return@writeTransaction false
            }
            
            val userId = existingUserId(operatorId) ?: return@writeTransaction false
            
            val tag = Tags.selectAll().where {
                (Tags.userId eq userId) and (Tags.name eq clean)
            }.firstOrNull() ?: run {
                logger.warn("deleteTag: tag '{}' does not exist for {}", clean, operatorId)
                return@writeTransaction false
            }
            
            val tagId        = tag[Tags.id].value
            // deleteWhere returns the number of removed mappings, which feeds both the log and the
            // audit text. As in the merge, mappings go before the tag row.
            val mappingCount = PhotoTags.deleteWhere { PhotoTags.tagId eq tagId }
            Tags.deleteWhere { id eq tagId }
            logger.info("deleteTag: removed tag '{}' from {} photo(s)", clean, mappingCount)
            UserRepository.logAction(operatorId, "DELETE_TAG", "Deleted tag '$clean' from $mappingCount item(s)")
            true
        }
    }
    
    // Query
    
    /**
     * Get a map of photoId -> List<Tag> for a batch of photo IDs, scoped to viewerId's tags.
     */
    fun getTagsForPhotos(photoIds: List<Int>, viewerId: Int?): Map<Int, List<String>> {
        return readTransaction {
            // An empty ID list, or a null or unknown viewer, returns an empty map without running
            // the join.
            if (photoIds.isEmpty()) return@readTransaction emptyMap()
            
            val userId = existingUserId(viewerId) ?: return@readTransaction emptyMap()
            
            // The viewer filter on Tags.userId means tags other profiles put on the same photos
            // are not returned. groupBy leaves photos with no tags out of the map. Reserved tags
            // are not filtered here, unlike getAllTags.
            PhotoTags.innerJoin(Tags)
                .selectAll()
                .where {
                    (PhotoTags.photoId inList photoIds) and (Tags.userId eq userId)
                }
                .groupBy({ it[PhotoTags.photoId].value }, { it[Tags.name] })
        }
    }
    
    /**
     * Get tags for a single photo, scoped to viewerId's tags.
     */
    fun getTagsForPhoto(photoIdVal: Int, viewerId: Int?): List<String> {
        // A photo absent from the batch map, because it has no tags for this viewer or the viewer
        // is unknown, yields an empty list.
        return getTagsForPhotos(listOf(photoIdVal), viewerId)[photoIdVal] ?: emptyList()
    }
}
