/*
 * Non-serializable pairing of audit log entries with a nextCursor string that may be null.
 */
package com.elvaro.photobackup.model

data class AuditLogSlice(
    val logs: List<AuditLogDto>,
    val nextCursor: String?
)
