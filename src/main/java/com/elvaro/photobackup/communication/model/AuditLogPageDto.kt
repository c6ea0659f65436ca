/*
 * Serializable page of audit log entries; absent items or page fields fall back to defaults.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class AuditLogPageDto(
    val items: List<AuditLogDto> = emptyList(),
    val page: PageInfo = PageInfo(),
)
