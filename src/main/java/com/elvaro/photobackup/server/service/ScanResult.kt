/*
 * Serializable counts from one scan: files scanned, imported, found duplicate, and failed.
 */
package com.elvaro.photobackup.server.service

import kotlinx.serialization.Serializable

@Serializable
data class ScanResult(
    val scanned: Int,
    val imported: Int,
    val duplicates: Int,
    val errors: Int
)
