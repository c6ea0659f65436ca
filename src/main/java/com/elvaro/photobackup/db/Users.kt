package com.elvaro.photobackup.db

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

/**
 * A profile: an id carrying a display name and a unique import folder name.
 */
object Users : IntIdTable("users") {
  val displayName: Column<String> = varchar("display_name", 30)
  /**
   * Unique, so no two profiles can hold the same import folder name.
   */
  val importFolder: Column<String> = varchar("import_folder", 40).uniqueIndex()
  val createdAt: Column<String> = varchar("created_at", 50)
}
