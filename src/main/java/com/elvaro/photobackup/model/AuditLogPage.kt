/*
 * Serializable wrapper that pairs a list of audit log entries with its PageInfo.
 */
package com.elvaro.photobackup.model

import kotlinx.serialization.Serializable

@Serializable data class AuditLogPage(
    val items: List<AuditLogDto>,
    val page: PageInfo
)
