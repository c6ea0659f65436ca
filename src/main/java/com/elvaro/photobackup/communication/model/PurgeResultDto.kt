/*
 * Serializable data class carrying one integer count of deleted items.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class PurgeResultDto(
    val deletedCount: Int,
)
