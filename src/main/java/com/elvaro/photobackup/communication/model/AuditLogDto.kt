/*
 * Serializable audit log entry; userId and photoId default to null when the input omits them.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class AuditLogDto(
    val id: Int,
    val userId: Int? = null,
    val actorName: String,
    val action: String,
    val details: String,
    val timestamp: String,
    val photoId: Int? = null,
)
