package com.elvaro.photobackup.db

import java.time.Instant
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

/**
 * Assigns an owner to tags that have no `user_id`.
 *
 * A tag's owner is recovered from the photos it labels, so every tag
 * partitions by the account of the photos that carry it:
 *
 * - tagged photos of one account -> that tag is claimed for that account
 * - tagged photos of several accounts -> the tag is claimed for the lowest
 *   account id and split, one owned copy per further account
 * - no photo at all -> the tag is removed outright
 *
 * The run is recorded in [MaintenanceTasks], so it is applied only once.
 */
internal object TagOwnershipBackfill {

    private val logger = LoggerFactory.getLogger(TagOwnershipBackfill::class.java)

    const val TASK_NAME = "backfill_tag_ownership"

    /**
     * Returns null when the marker already exists; otherwise returns the summary, even an all-zero
     * one.
     */
    fun runOnce(): TagOwnershipBackfillSummary? = writeTransaction {
        // The check runs inside the same write transaction that later inserts the marker, so
        // checking and recording happen together.
        val alreadyRan = MaintenanceTasks
            .selectAll()
            .where { MaintenanceTasks.name eq TASK_NAME }
            .any()

        if (alreadyRan) {
            logger.debug("[TagOwnershipBackfill] already applied; skipping")
            return@writeTransaction null
        }

        val result = backfill()

        // Marker AND result in the same transaction. A crash leaves neither, so a
        // partially-migrated run is never recorded as done and is simply redone.
        MaintenanceTasks.insert {
            it[MaintenanceTasks.name] = TASK_NAME
            // Instant.toString() gives ISO-8601 UTC text.
            it[MaintenanceTasks.ranAt] = Instant.now().toString()
            it[MaintenanceTasks.summary] = result.toString()
        }

        if (result.isEmpty) {
            // Even a no-op run is written above, so it is never re-checked.
            logger.info("[TagOwnershipBackfill] no unowned tags; recorded so it is not retried")
        } else {
            logger.info("[TagOwnershipBackfill] {}", result)
        }

        result
    }

    private fun backfill(): TagOwnershipBackfillSummary {
        // Read once before any change. Copies inserted below always carry a user_id, so they never
        // join this list.
        val unowned = Tags
            .selectAll()
            .where { Tags.userId.isNull() }
            .map { it[Tags.id].value to it[Tags.name] }

        var claimed = 0
        var split = 0
        var orphansRemoved = 0

        for ((tagId, tagName) in unowned) {
            // Sorted ascending, so first() is the lowest account id. For example, a tag on photos
            // of accounts 3, 7 and 9 is claimed for 3 and copied for 7 and 9, giving claimed 1 and
            // split 2.
            val owners = ownersOf(tagId)

            if (owners.isEmpty()) {
                // No photo carries this tag, so it is removed.
                Tags.deleteWhere { Tags.id eq tagId }
                orphansRemoved++
                continue
            }

            // The original id stays with the lowest owner. After the copies take their photos,
            // only that owner's mappings remain on it.
            Tags.update({ Tags.id eq tagId }) {
                it[Tags.userId] = owners.first()
            }
            claimed++

            owners.drop(1).forEach { owner ->
                val ownedTagId = Tags.insertAndGetId {
                    it[Tags.name] = tagName
                    it[Tags.userId] = owner
                }.value

                // Move this account's photos onto its own tag, leaving every
                // other account's photos on the original.
                repointMappings(fromTagId = tagId, toTagId = ownedTagId, owner = owner)
                split++
            }
        }

        return TagOwnershipBackfillSummary(
            claimed = claimed,
            split = split,
            orphansRemoved = orphansRemoved,
        )
    }

    /** The distinct owners of the photos this tag labels, lowest id first. */
    private fun ownersOf(tagId: Int) = PhotoTags
        .innerJoin(Photos)
        .select(Photos.userId)
        .where { PhotoTags.tagId eq tagId }
        .withDistinct()
        .map { it[Photos.userId] }
        .sortedBy { it.value }

    /**
     * Point [fromTagId]'s mappings to [owner]'s photos at [toTagId], leaving its
     * mappings to every other owner's photos untouched.
     */
    private fun repointMappings(
        fromTagId: Int,
        toTagId: Int,
        owner: org.jetbrains.exposed.v1.core.dao.id.EntityID<Int>,
    ) {
        // Photo ids are collected first because the loop below deletes rows this query matches.
        val photoIds = PhotoTags
            .innerJoin(Photos)
            .select(PhotoTags.photoId)
            .where { (PhotoTags.tagId eq fromTagId) and (Photos.userId eq owner) }
            .map { it[PhotoTags.photoId].value }

        for (pid in photoIds) {
            // Removing the old mapping leaves each photo labelled only by its owner's copy, not
            // both tags.
            PhotoTags.deleteWhere { (PhotoTags.tagId eq fromTagId) and (PhotoTags.photoId eq pid) }
            PhotoTags.insert {
                it.setWithEntityIdValue(PhotoTags.photoId, pid)
                it.setWithEntityIdValue(PhotoTags.tagId, toTagId)
            }
        }
    }
}
