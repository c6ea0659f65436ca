/*
 * Audit entries outlive the user or photo they refer to: deleting either sets that reference to
 * null instead of removing the entry.
 */
package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

internal object AuditLogs : IntIdTable("audit_logs") {
    val userId = reference("user_id", Users, onDelete = ReferenceOption.SET_NULL).nullable().index()
    /**
     * Stores a name beside userId, so an entry still shows its actor after the user reference
     * becomes null.
     */
    val actorName = varchar("actor_name", 30)
    val action = varchar("action", 100)
    val details = varchar("details", 500)
    val timestamp = varchar("timestamp", 50).index()
    val photoId = reference("photo_id", Photos, onDelete = ReferenceOption.SET_NULL).nullable().index()
}
