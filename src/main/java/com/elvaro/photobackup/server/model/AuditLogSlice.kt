package com.elvaro.photobackup.server.model

import com.elvaro.photobackup.communication.model.AuditLogDto

/**
 * Audit-log pagination result: the rows returned and an opaque cursor for the next page, or null
 * when there is no further page.
 */
data class AuditLogSlice(

    val logs: List<AuditLogDto>,

    val nextCursor: String?,
)
