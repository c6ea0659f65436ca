/*
 * Declares photo updates, which take a storage root and an optional operator id and return an
 * outcome, along with recording of per-user sync reports.
 */
package com.elvaro.photobackup.server.service

import java.io.File

/**
 * Photo mutation and sync-reporting operations.
 */
interface MediaService {
    fun updatePhoto(
        photoIdVal: Int,
        captureTime: String?,
        trashed: Boolean?,
        rootDir: File,
        operatorId: Int?,
    ): PhotoUpdateOutcome

    fun recordSyncReport(userId: Int, syncedCount: Int, completedAt: String)
}
