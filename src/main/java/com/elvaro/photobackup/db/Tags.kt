/*
 * Maps the tags table, where each name is unique per owning user.
 */
package com.elvaro.photobackup.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

internal object Tags : IntIdTable("tags") {

    /**
     * Null marks an unowned tag; deleting the user deletes their tags.
     */
    val userId = reference("user_id", Users, onDelete = ReferenceOption.CASCADE).nullable().index()
    val name = varchar("name", 100)

    init {
        uniqueIndex("tags_user_name", userId, name)
    }
}
