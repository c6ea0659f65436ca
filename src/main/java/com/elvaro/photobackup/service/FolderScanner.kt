/*
 * Imports media files that were dropped into a profile's folder at rootDir/import/<importFolder>.
 * Each supported file is hashed with SHA-256 and checked against the photos already stored for
 * that user. New files go to PhotoImporter and are then deleted from the import folder; duplicates
 * are deleted without importing. The counts are returned as a ScanResult and summarised in the
 * audit log.
 */
package com.elvaro.photobackup.service

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.util.ImageUtils
import com.elvaro.photobackup.util.MediaTypes
import java.io.File
import org.slf4j.LoggerFactory

object FolderScanner {
    private val logger = LoggerFactory.getLogger(FolderScanner::class.java)

    /**
     * ScanResult takes its fields positionally: scanned, imported, duplicates, errors.
     */
    fun scanImportFolder(userId: Int, rootDir: File): ScanResult {
        var scannedCount = 0
        var importedCount = 0
        var duplicateCount = 0
        var errorCount = 0

        // An unknown profile returns all zeros without touching the filesystem.
        val profile = DbManager.getUser(userId)
        if (profile == null) {
            logger.warn("Import folder scan requested for profile {}, which does not exist.", userId)
            return ScanResult(0, 0, 0, 0)
        }
        logger.info("Import folder scan triggered for profile {} ('{}')", userId, profile.displayName)
        val importDir = File(rootDir, "import/${profile.importFolder}")
        // A missing folder is created and the scan returns zeros, so files added later are picked
        // up by the next scan.
        if (!importDir.exists() || !importDir.isDirectory) {
            importDir.mkdirs()
            logger.info("Import folder {} did not exist; created and completed scan with zero items.", importDir)
            return ScanResult(0, 0, 0, 0)
        }

        // Recurses into subfolders. The list is built first so that deleting files during the loop
        // doesn't disturb the walk.
        val files = importDir.walkTopDown().filter { it.isFile }.toList()
        logger.info("Found {} files in {}.", files.size, importDir)

        for (file in files) {
            val ext = file.extension.lowercase()
            // Unsupported files are neither counted nor deleted, so they stay in the folder.
            if (MediaTypes.SUPPORTED_EXTENSIONS.contains(ext)) {
                scannedCount++
                try {
                    val sha256Val = ImageUtils.calculateSha256(file)
                    
                    // Deduplication check: skip files whose hash is already held for this user
                    val existingPhoto = DbManager.findPhotoByEitherHash(userId, listOf(sha256Val))
                    // A match means the same content is already stored for this user, whatever its
                    // filename.
                    if (existingPhoto != null) {
                        duplicateCount++
                        logger.info("Skipped duplicate file: {} (SHA-256: {}). Deleting from import folder.", file.name, sha256Val)
                        file.delete()
                        continue
                    }

                    // Import photo into organized storage
                    PhotoImporter.importPhoto(file, userId, sha256Val, file.name, null, rootDir)

                    // Delete original file after successful organization
                    file.delete()
                    logger.info("Successfully imported and moved file: {} to organized storage (SHA-256: {}).", file.name, sha256Val)
                    // Counted only after importPhoto returned without throwing. A throw skips the
                    // delete and leaves the file in place for the next scan.
                    importedCount++
                } catch (e: Exception) {
                    logger.error("Failed to import file {}: {}", file.name, e.message, e)
                    errorCount++
                }
            } else {
                logger.warn("Skipped unsupported file type: {}", file.name)
            }
        }

        // Each supported file ends in exactly one outcome, so scanned equals imported plus
        // duplicates plus errors.
        val result = ScanResult(scannedCount, importedCount, duplicateCount, errorCount)
        logger.info("Import folder scan completed for profile {}. Scanned: {}, Imported: {}, Duplicates: {}, Errors: {}",
            userId, scannedCount, importedCount, duplicateCount, errorCount)
        // Log to the audit trail only when something was scanned; this covers
        // imports, duplicates, and errors alike.
        if (scannedCount > 0) {
            // For example, 5 scanned with 1 duplicate and 1 failure gives "Imported 3 of 5 file(s)
            // from the import folder, 1 already held, 1 failed".
            var detail = "Imported $importedCount of $scannedCount file(s) from the import folder"
            if (duplicateCount > 0) detail += ", $duplicateCount already held"
            if (errorCount > 0) detail += ", $errorCount failed"
            DbManager.logAction(userId, "IMPORT_MEDIA", detail)
        }
        return result
    }
}
