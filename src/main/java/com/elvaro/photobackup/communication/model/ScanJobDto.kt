/*
 * Holds a serializable job's status string and counters, which default to zero when missing. It
 * has flags that compare the status against fixed constants.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

// ── Scan Job ───────────────────────────────────────────────────────────────

@Serializable
data class ScanJobDto(
    val jobId: String,
    val status: String, // "running", "completed", "failed"
    val scanned: Int = 0,
    val imported: Int = 0,
    val duplicates: Int = 0,
    val errors: Int = 0,
    val message: String? = null,
) {
    /**
     * The match is exact and case-sensitive, so any other status string makes both flags false.
     */
    val isRunning get() = status == STATUS_RUNNING
    val isFailed get() = status == STATUS_FAILED

    companion object {
        const val STATUS_RUNNING = "running"
        const val STATUS_COMPLETED = "completed"
        const val STATUS_FAILED = "failed"
        /**
         * These aliases hold the same strings as the STATUS_ constants, so either name works.
         */
        const val RUNNING = STATUS_RUNNING
        const val COMPLETED = STATUS_COMPLETED
        const val FAILED = STATUS_FAILED
    }
}
