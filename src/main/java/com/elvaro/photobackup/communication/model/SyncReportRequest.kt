package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

// ── Sync Report ────────────────────────────────────────────────────────────

@Serializable
data class SyncReportRequest(
    val syncedCount: Int,
    val completedAt: String,
)
