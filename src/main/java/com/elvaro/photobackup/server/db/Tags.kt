package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

/** Tags, scoped per user; a name is unique per user. */
object Tags : IntIdTable("tags") {
    /**
     * Deleting a user deletes their tags; a tag may have no owner.
     */
    val userId = reference("user_id", Users, onDelete = ReferenceOption.CASCADE).nullable().index()
    val name = varchar("name", 100)
    init {
        // The database itself enforces one name per user.
        uniqueIndex("tags_user_name", userId, name)
    }
}
