package com.elvaro.photobackup.db

import com.elvaro.photobackup.model.AuditLogDto
import com.elvaro.photobackup.model.UserDto
import org.jetbrains.exposed.v1.core.ResultRow

/**
 * The row must include the Users columns, for example from a select on Users.
 */
fun ResultRow.toUserDto() = UserDto(
    id = this[Users.id].value,
    displayName = this[Users.displayName],
    importFolder = this[Users.importFolder],
    createdAt = this[Users.createdAt]
)

/**
 * A null userId or photoId in the row stays null in the DTO.
 */
fun ResultRow.toAuditLogDto() = AuditLogDto(
    id = this[AuditLogs.id].value,
    userId = this[AuditLogs.userId]?.value,
    actorName = this[AuditLogs.actorName],
    action = this[AuditLogs.action],
    details = this[AuditLogs.details],
    timestamp = this[AuditLogs.timestamp],
    photoId = this[AuditLogs.photoId]?.value
)
