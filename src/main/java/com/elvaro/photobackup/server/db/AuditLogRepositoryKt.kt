package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.AuditLogDto
import org.jetbrains.exposed.v1.core.ResultRow

/**
 * userId and photoId come back null once the referenced user or photo is deleted.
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
