package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

object Users : IntIdTable("users") {
    /**
     * The column caps display names at 30 characters.
     */
    val displayName = varchar("display_name", 30)
    /** Folder name for this user's files, unique across users. */
    val importFolder = varchar("import_folder", 40).uniqueIndex()
    val createdAt = varchar("created_at", 50)
}
