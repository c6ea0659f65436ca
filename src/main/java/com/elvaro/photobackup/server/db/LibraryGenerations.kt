package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.Table

/**
 * Per-user library generation: one row per user, starting at 0; the row is removed together with its user.
 */
object LibraryGenerations : Table("library_generations") {
    val userId = reference("user_id", Users, onDelete = ReferenceOption.CASCADE)
    val generation = long("generation").default(0L)

    /**
     * Keyed by user, so a user has at most one generation row. Deleting the user removes that row
     * through the cascade.
     */
    override val primaryKey = PrimaryKey(userId)
}
