package com.elvaro.photobackup.db

import java.time.Instant
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNotNull
import org.jetbrains.exposed.v1.core.like
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

/**
 * One-time cleanup that removes bare-year and coordinate tags, together
 * with coordinate-style location names on photos.
 */
object LegacyTagPurge {
    private val logger = LoggerFactory.getLogger(LegacyTagPurge::class.java)

    /** Marker name recorded in [MaintenanceTasks] once the purge has run. */
    const val TASK_NAME = "purge_legacy_auto_tags"

    /**
     * Matched ignoring case, so "lat: " and "Lat: " (the form of the coordinate location names)
     * tags are both purged.
     */
    private const val COORDINATE_TAG_PREFIX = "lat: "

    /** LIKE pattern for coordinate-style values in `photos.location_name`. */
    private const val COORDINATE_LOCATION_PATTERN = "Lat: %, Lon: %"

    /**
     * Matches exactly four digits from 1900 to 2099: "1998" and "2024" match, "2100" and "12024"
     * do not.
     */
    private val YEAR_TAG = Regex("^(19|20)\\d{2}$")

    /**
     * Purges the tags matching [YEAR_TAG] or [COORDINATE_TAG_PREFIX] unless
     * [TASK_NAME] is already recorded in [MaintenanceTasks].
     *
     * @return a summary of what was removed, or null when the task already ran.
     */
    fun runOnce(): LegacyTagPurgeSummary? = writeTransaction {
        // The check, the purge and the marker insert run in one write transaction. If purge()
        // throws, the marker insert is never reached and the next call tries again.
        val alreadyRan = MaintenanceTasks.selectAll()
            .where { MaintenanceTasks.name eq TASK_NAME }
            .any()
        if (alreadyRan) {
            logger.debug("[LegacyTagPurge] already applied; skipping")
            return@writeTransaction null
        }

        val result = purge()

        // Record completion even when nothing matched so the purge is not retried.
        MaintenanceTasks.insert {
            it[MaintenanceTasks.name] = TASK_NAME
            it[ranAt] = Instant.now().toString()
            it[summary] = result.toString()
        }

        if (result.isEmpty) {
            logger.info("[LegacyTagPurge] nothing to purge; recorded so it is not retried")
        } else {
            logger.info("[LegacyTagPurge] removed {}", result)
            UserRepository.logSystemAction(
                "PURGE_TAGS",
                "Removed legacy auto-tags: $result"
            )
        }
        result
    }

    private fun purge(): LegacyTagPurgeSummary {
        // Collect the legacy tags before deleting any of them.
        val legacy = Tags.selectAll()
            .map { it[Tags.id].value to it[Tags.name] }
            .filter { (_, name) ->
                YEAR_TAG.matches(name) || name.startsWith(COORDINATE_TAG_PREFIX, ignoreCase = true)
            }

        val yearTags = legacy.count { YEAR_TAG.matches(it.second) }
        // Every collected tag matches one rule or the other, and an all-digit year can never start
        // with the prefix, so the remainder are coordinate tags.
        val coordinateTags = legacy.size - yearTags

        var unmapped = 0
        // Mappings are deleted before their tag row. unmapped counts mapping rows, so a photo
        // holding two legacy tags counts twice.
        legacy.forEach { (id, _) ->
            unmapped += PhotoTags.deleteWhere { tagId eq id }
            Tags.deleteWhere { Tags.id eq id }
        }

        // Clear coordinate-style location names (`Lat: x, Lon: y`).
        val clearedNames = Photos.update({
            // The % wildcards let "Lat: 48.1, Lon: 11.5" match.
            Photos.locationName.isNotNull() and
                (Photos.locationName like COORDINATE_LOCATION_PATTERN)
        }) {
            it[Photos.locationName] = null
        }

        return LegacyTagPurgeSummary(yearTags, coordinateTags, unmapped, clearedNames)
    }
}
