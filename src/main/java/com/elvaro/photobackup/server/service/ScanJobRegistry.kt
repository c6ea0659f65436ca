/*
 * Contract for tracking scan jobs by string id, claimed per user; the companion forwards every
 * call to one shared InMemoryScanJobRegistry.
 */
package com.elvaro.photobackup.server.service

interface ScanJobRegistry {

    fun claim(userId: Int): String?

    fun status(
        jobId: String,
        ownerId: Int? = null
    ): ScanJobStatus?

    fun complete(
        jobId: String,
        result: ScanResult
    )

    fun fail(
        jobId: String,
        message: String
    )

    fun purgeExpired(): Int

    fun resetForTests()

    companion object : ScanJobRegistry by InMemoryScanJobRegistry()
}
