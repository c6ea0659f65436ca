package com.elvaro.photobackup.server.service

import java.io.File

/**
 * Scans the import folder of a user under the given root directory.
 */
interface FolderScanner {
    fun scanImportFolder(userId: Int, rootDir: File): ScanResult
}
