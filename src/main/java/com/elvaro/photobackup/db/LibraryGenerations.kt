package com.elvaro.photobackup.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.Table

/**
 * Per-user library generation counter, one row per user.
 */
object LibraryGenerations : Table("library_generations") {
    val userId = reference("user_id", Users, onDelete = ReferenceOption.CASCADE)
    val generation = long("generation").default(0L)
    /**
     * One row per user, so a second insert for the same user fails. That is why bump chooses
     * between insert and update.
     */
    override val primaryKey = PrimaryKey(userId)
}
