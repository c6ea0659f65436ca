/*
 * Stores per-user tags and their links to photos in the Exposed tables Tags, PhotoTags and Photos,
 * and runs each public operation in one read or write transaction from the DatabaseProvider. Tag
 * names passed in by callers go through TagRules.normalise before any lookup, and every tag row
 * belongs to one user id, so two users can each hold a tag of the same name as separate rows. The
 * add, remove, rename and delete methods return outcome values or counts, and the Boolean wrappers
 * reduce these to success or failure. The private tagIdFor helper opens no transaction, so it runs
 * only inside the one opened by addTagMapping.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.server.service.TagRules
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

/**
 * Exposed-backed implementation of [TagRepository].
 */
class ExposedTagRepository(
    private val dbProvider: DatabaseProvider
) : TagRepository {
    private val logger = LoggerFactory.getLogger(ExposedTagRepository::class.java)

    /**
     * Reserved tags are dropped in memory after the query, then the names are sorted in natural
     * String order. A user with no tags gets an empty list.
     */
    override fun getAllTags(userIdVal: Int): List<String> = dbProvider.readTransaction {
        Tags.selectAll().where { Tags.userId eq userIdVal }
            .map { it[Tags.name] }
            .filterNot(TagRules::isReservedTag)
            .sorted()
    }

    /** Returns (or creates) the tag id for [cleanTag] under [userIdVal]. */
    private fun tagIdFor(userIdVal: Int, cleanTag: String): Int {
        // Looks the tag up first and inserts only if it is absent, so it relies on the caller's
        // transaction for both steps.
        val existing = Tags.selectAll()
            .where { (Tags.userId eq userIdVal) and (Tags.name eq cleanTag) }
            .firstOrNull()
        if (existing != null) return existing[Tags.id].value

        // Inside this lambda the receiver is Tags, so the bare name refers to Tags.name.
        val tagId = Tags.insertAndGetId {
            it[name] = cleanTag
            it[Tags.userId] = userIdVal
        }.value
        logger.info("tagIdFor: created tag '{}' with ID {} for profile {}", cleanTag, tagId, userIdVal)
        return tagId
    }

    override fun addTagMapping(photoIdVal: Int, tagName: String, operatorId: Int): TagAddResult =
        dbProvider.writeTransaction {
            val cleanTag = TagRules.normalise(tagName)
            // Rejects names that are empty after normalising or longer than
            // TagRules.MAX_TAG_LENGTH.
            if (cleanTag.isEmpty() || cleanTag.length > TagRules.MAX_TAG_LENGTH) return@writeTransaction TagAddResult.FAILED

            // Verify photo exists
            val photoExists = Photos.selectAll().where { Photos.id eq photoIdVal }.any()
            // The photo check comes before tagIdFor, so a call for a missing photo does not create
            // a new tag row.
            if (!photoExists) {
                logger.warn("addTagMapping: photo ID {} does not exist", photoIdVal)
                return@writeTransaction TagAddResult.FAILED
            }

            // The tag is looked up or created under operatorId, so each operator maps their own
            // tag rows.
            val tagIdVal = tagIdFor(operatorId, cleanTag)

            val mappingExists = PhotoTags.selectAll()
                .where { (PhotoTags.photoId eq photoIdVal) and (PhotoTags.tagId eq tagIdVal) }
                .any()
            // Returning here keeps each photo and tag pair to a single PhotoTags row.
            if (mappingExists) {
                logger.info("addTagMapping: tag '{}' already mapped to photo ID {}", cleanTag, photoIdVal)
                return@writeTransaction TagAddResult.ALREADY_MAPPED
            }

            // The receiver here is PhotoTags, so this.photoId and this.tagId are its columns.
            PhotoTags.insert {
                it[this.photoId] = photoIdVal
                it[this.tagId] = tagIdVal
            }
            logger.info("addTagMapping: mapped tag '{}' to photo ID {}", cleanTag, photoIdVal)
            TagAddResult.INSERTED
        }

    /** Maps [tagName] to the photo. Returns false only on failure. */
    override fun addTagToPhoto(photoIdVal: Int, tagName: String, operatorId: Int): Boolean =
        addTagMapping(photoIdVal, tagName, operatorId) != TagAddResult.FAILED

    /**
     * No length check is made here. If the operator has no tag of that name, the result is
     * NOT_MAPPED rather than FAILED, so removeTagFromPhoto still returns true.
     */
    override fun removeTagMapping(photoIdVal: Int, tagName: String, operatorId: Int): TagRemoveResult =
        dbProvider.writeTransaction {
            val cleanTag = TagRules.normalise(tagName)
            if (cleanTag.isEmpty()) return@writeTransaction TagRemoveResult.FAILED

            // Verify photo exists
            val photoExists = Photos.selectAll().where { Photos.id eq photoIdVal }.any()
            if (!photoExists) {
                logger.warn("removeTagMapping: photo ID {} does not exist", photoIdVal)
                return@writeTransaction TagRemoveResult.FAILED
            }

            val tagRow = Tags.selectAll()
                .where { (Tags.userId eq operatorId) and (Tags.name eq cleanTag) }
                .firstOrNull() ?: return@writeTransaction TagRemoveResult.NOT_MAPPED
            val removed = PhotoTags.deleteWhere {
                (PhotoTags.photoId eq photoIdVal) and (PhotoTags.tagId eq tagRow[Tags.id].value)
            }
            // deleteWhere returns the number of rows deleted, so zero means the photo did not
            // carry this tag.
            if (removed > 0) {
                logger.info("removeTagMapping: unmapped tag '{}' from photo ID {}", cleanTag, photoIdVal)
                TagRemoveResult.REMOVED
            } else {
                TagRemoveResult.NOT_MAPPED
            }
        }

    /** Removes the mapping of [tagName] from the photo. Returns false only on failure. */
    override fun removeTagFromPhoto(photoIdVal: Int, tagName: String, operatorId: Int): Boolean =
        removeTagMapping(photoIdVal, tagName, operatorId) != TagRemoveResult.FAILED

    /**
     * Checks run in this order: blank or too-long target, reserved source, reserved target, then
     * whether the source exists. A reserved source is rejected even if it has no row.
     */
    override fun renameTag(oldName: String, newName: String, operatorId: Int): TagUpdateOutcome =
        dbProvider.writeTransaction {
            val from = TagRules.normalise(oldName)
            val to = TagRules.normalise(newName)
            if (to.isEmpty()) return@writeTransaction TagUpdateOutcome.Rejected("Tag name cannot be blank")
            if (to.length > TagRules.MAX_TAG_LENGTH) {
                return@writeTransaction TagUpdateOutcome.Rejected("Tag name cannot exceed 100 characters")
            }
            if (TagRules.isReservedTag(from)) {
                return@writeTransaction TagUpdateOutcome.Rejected("'$from' is reserved and cannot be renamed")
            }
            if (TagRules.isReservedTag(to)) {
                return@writeTransaction TagUpdateOutcome.Rejected("'$to' is reserved and cannot be used as a tag name")
            }

            // The existence check comes before the same-name check, so renaming a missing tag to
            // its own name gives NotFound.
            val fromRow = Tags.selectAll()
                .where { (Tags.userId eq operatorId) and (Tags.name eq from) }
                .firstOrNull()
                ?: return@writeTransaction TagUpdateOutcome.NotFound
            // Same name after normalising: nothing to change.
            if (from == to) return@writeTransaction TagUpdateOutcome.Renamed(to, merged = false)
            val fromId = fromRow[Tags.id].value

            // If the target already exists, fold this tag's mappings into it
            // before removing the old row.
            val targetRow = Tags.selectAll()
                .where { (Tags.userId eq operatorId) and (Tags.name eq to) }
                .firstOrNull()
            // With no tag of the target name, the row is renamed in place and keeps its id, so
            // existing mappings stay attached.
            if (targetRow == null) {
                logger.info("renameTag: '{}' -> '{}' for {}", from, to, operatorId)
                Tags.update({ Tags.id eq fromId }) { it[name] = to }
                return@writeTransaction TagUpdateOutcome.Renamed(to, merged = false)
            }
            val toId = targetRow[Tags.id].value
            logger.info("renameTag: merging '{}' into existing tag '{}' for {}", from, to, operatorId)

            // Merging copies only the photos not already tagged with the target. For example, if
            // the old tag is on photos {1,2} and the target on {2,3}, only (1, target) is
            // inserted, and the target ends on {1,2,3}.
            val alreadyTagged = PhotoTags.selectAll()
                .where { PhotoTags.tagId eq toId }
                .map { it[PhotoTags.photoId].value }
                .toSet()
            PhotoTags.selectAll()
                .where { PhotoTags.tagId eq fromId }
                .map { it[PhotoTags.photoId].value }
                .filterNot { it in alreadyTagged }
                .forEach { pid ->
                    PhotoTags.insert {
                        it[photoId] = pid
                        it[tagId] = toId
                    }
                }
            // The old tag's mappings are deleted before its Tags row.
            PhotoTags.deleteWhere { PhotoTags.tagId eq fromId }
            Tags.deleteWhere { Tags.id eq fromId }
            TagUpdateOutcome.Renamed(to, merged = true)
        }

    /**
     * Returns the number of photos unmapped, or -1 when the tag is reserved or missing for this
     * operator. A result of 0 means the tag existed but tagged no photos, and deleteTag counts
     * that as success.
     */
    override fun deleteTagAndMappings(tagName: String, operatorId: Int): Int =
        dbProvider.writeTransaction {
            val clean = TagRules.normalise(tagName)
            if (TagRules.isReservedTag(clean)) {
                logger.warn("deleteTagAndMappings: refusing to delete reserved tag '{}'", clean)
                return@writeTransaction -1
            }
            val tagRow = Tags.selectAll()
                .where { (Tags.userId eq operatorId) and (Tags.name eq clean) }
                .firstOrNull() ?: run {
                logger.warn("deleteTagAndMappings: tag '{}' does not exist for {}", clean, operatorId)
                return@writeTransaction -1
            }
            val tagId = tagRow[Tags.id].value
            // Mappings are removed first, then the tag row, and the mapping count becomes the
            // result.
            val unmapped = PhotoTags.deleteWhere { PhotoTags.tagId eq tagId }
            Tags.deleteWhere { Tags.id eq tagId }
            logger.info("deleteTagAndMappings: removed tag '{}' from {} photo(s)", clean, unmapped)
            unmapped
        }

    /** Deletes the tag from the catalog and unmaps it everywhere. */
    override fun deleteTag(tagName: String, operatorId: Int): Boolean =
        deleteTagAndMappings(tagName, operatorId) >= 0

    override fun getTagsForPhotos(photoIds: List<Int>, viewerId: Int): Map<Int, List<String>> =
        dbProvider.readTransaction {
            // Returns early so no query is built with an empty inList.
            if (photoIds.isEmpty()) return@readTransaction emptyMap()

            // Only the viewer's own tags are returned.
            (PhotoTags innerJoin Tags).selectAll()
                .where {
                    (PhotoTags.photoId inList photoIds) and (Tags.userId eq viewerId)
                }
                .groupBy(
                    { it[PhotoTags.photoId].value },
                    { it[Tags.name] }
                )
        }

    /**
     * orEmpty returns an empty list when the photo has no tags visible to this viewer.
     */
    override fun getTagsForPhoto(photoIdVal: Int, viewerId: Int): List<String> =
        getTagsForPhotos(listOf(photoIdVal), viewerId)[photoIdVal].orEmpty()

    /**
     * Removes every tag mapping for a photo. Returns the number of mappings removed.
     */
    override fun removePhotoTags(photoIdVal: Int): Int =
        dbProvider.writeTransaction {
            // Not limited to one user: this deletes the photo's mappings to every user's tags and
            // returns how many rows were deleted.
            PhotoTags.deleteWhere { PhotoTags.photoId eq photoIdVal }
        }
}
