package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.service.FolderScanner
import com.elvaro.photobackup.server.service.ScanJobRegistry
import com.elvaro.photobackup.server.service.ShutdownManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * Executes the folder scan work inside a [CoroutineScope], marks the job complete or failed,
 * and releases the in-flight write protection.
 */
internal fun CoroutineScope.runImportScan(
    scanJobRegistry: ScanJobRegistry,
    jobId: String,
    scanner: FolderScanner,
    userId: Int,
    rootDir: File,
) {
    // The launch returns at once, and the scan runs on the IO dispatcher after the caller has
    // moved on.
    launch(Dispatchers.IO) {
        try {
            scanJobRegistry.complete(
                jobId,
                scanner.scanImportFolder(userId = userId, rootDir = rootDir),
            )
        } catch (e: Exception) {
            // The reason falls back to the exception class name, then to fixed text, so it is
            // never null.
            scanJobRegistry.fail(jobId, e.message ?: e::class.simpleName ?: "scan failed")
        } finally {
            // This runs after success, failure or cancellation, so the write protection is always
            // released.
            ShutdownManager.endWrite()
        }
    }
}
