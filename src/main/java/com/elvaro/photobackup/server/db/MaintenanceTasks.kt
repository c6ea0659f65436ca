package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.Table

/**
 * Records that a named one-shot database-maintenance task has been run, when it ran and a summary of what it did.
 */
object MaintenanceTasks : Table("maintenance_tasks") {
    val name = varchar("name", 100)
    val ranAt = varchar("ran_at", 50)
    val summary = varchar("summary", 500)

    /**
     * Keyed by task name, so each task can be recorded only once.
     */
    override val primaryKey = PrimaryKey(name)
}
