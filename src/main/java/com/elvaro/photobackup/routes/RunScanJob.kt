/*
 * Runs a folder import scan, storing the result or failure in ScanJobRegistry;
 * ShutdownManager.endWrite runs either way.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.service.FolderScanner
import com.elvaro.photobackup.service.ScanJobRegistry
import com.elvaro.photobackup.service.ShutdownManager
import java.io.File

internal suspend fun runScanJob(jobId: String, userId: Int, rootDir: File) {
    try {
        ScanJobRegistry.complete(jobId, FolderScanner.scanImportFolder(userId, rootDir))
    } catch (e: Exception) {
        // Reason falls back from message to class name to "scan failed".
        ScanJobRegistry.fail(jobId, e.message ?: e::class.simpleName ?: "scan failed")
    } finally {
        ShutdownManager.endWrite()
    }
}
