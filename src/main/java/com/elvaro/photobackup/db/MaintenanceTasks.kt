package com.elvaro.photobackup.db

import org.jetbrains.exposed.v1.core.Table

/**
 * Markers for one-time data maintenance that already ran.
 *
 * One row per completed task keeps [LegacyTagPurge] from running twice, and
 * records a summary of what the run found.
 */
object MaintenanceTasks : Table("maintenance_tasks") {
    /** Stable task identifier (e.g. `purge_legacy_auto_tags`). */
    val name = varchar("name", 100)

    /** ISO-8601 timestamp of the run. */
    val ranAt = varchar("ran_at", 50)

    /** Human-readable summary of what the run found or changed. */
    val summary = varchar("summary", 500)

    /**
     * A second insert of the same task name fails. runOnce checks for the name first to avoid
     * that.
     */
    override val primaryKey = PrimaryKey(name)
}
