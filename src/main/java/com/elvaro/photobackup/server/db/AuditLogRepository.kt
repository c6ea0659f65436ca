package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.AuditLogDto
import com.elvaro.photobackup.server.model.AuditLogSlice
import org.jetbrains.exposed.v1.core.ResultRow

/**
 * Entries outlive users and photos: deleting either nulls the reference but keeps the row, with
 * actorName still holding the stored name.
 */
interface AuditLogRepository {
    fun logAction(
        userIdVal: Int?,
        actionVal: String,
        detailsVal: String,
        photoIdVal: Int? = null,
        actorNameOverride: String? = null,
    ): AuditLogDto
    fun logSystemAction(actionVal: String, detailsVal: String, photoIdVal: Int? = null): AuditLogDto
    fun getAuditLogs(limit: Int = 100, cursor: String? = null, userIdVal: Int? = null): AuditLogSlice
    fun purgeExpiredAuditLogs(retentionDays: Long): Int

    companion object {
        /**
         * Actor-name fallbacks used when the caller has no resolved actor to
         * pass in. Distinct from each other so the purpose is unambiguous
         * from the value alone:
         *
         *  - [SYSTEM_ACTOR]: explicit special value for server-originated
         *    events. Use only with a null `userId`.
         *  - [UNKNOWN_ACTOR]: catch-all for paths where there is no actor
         *    identifier and no claim of being server-originated.
         */
        const val UNKNOWN_ACTOR = "Unknown"
        /**
         * Both fallbacks must fit AuditLogs.actorName, which is 30 characters wide.
         */
        const val SYSTEM_ACTOR = "System"
    }
}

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
