/*
 * Serializable snapshot of one scan job: id, status text, counters defaulting to zero, optional
 * message.
 */
package com.elvaro.photobackup.server.service

import kotlinx.serialization.Serializable

@Serializable
data class ScanJobStatus(
    val jobId: String,
    val status: String,
    val scanned: Int = 0,
    val imported: Int = 0,
    val duplicates: Int = 0,
    val errors: Int = 0,
    val message: String? = null
)
