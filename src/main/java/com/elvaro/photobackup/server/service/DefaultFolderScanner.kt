/*
 * Imports a profile's media from its import folder into organized storage. The folder is
 * rootDir/import/<importFolder>. Each file with a supported extension is hashed with SHA-256. If
 * the profile already holds that hash, the file is deleted. Otherwise it is passed to
 * photoImporter and then deleted. Per-file results are counted into a ScanResult, and one audit
 * entry summarizes any scan that saw supported files.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.db.AuditLogRepository
import com.elvaro.photobackup.server.db.PhotoRepository
import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.util.ImageUtils
import com.elvaro.photobackup.server.util.MediaTypes
import org.slf4j.LoggerFactory
import java.io.File

/** Default [FolderScanner]. */
class DefaultFolderScanner(
    private val userRepository: UserRepository,
    private val photoRepository: PhotoRepository,
    private val photoImporter: PhotoImporter,
    private val auditLogRepository: AuditLogRepository,
) : FolderScanner {

    private val logger = LoggerFactory.getLogger(DefaultFolderScanner::class.java)

    /**
     * Returns an all-zero result without auditing when the profile is missing or the import folder
     * had to be created.
     */
    override fun scanImportFolder(userId: Int, rootDir: File): ScanResult {
        var scanned = 0
        var imported = 0
        var duplicates = 0
        var errors = 0

        val profile = userRepository.getUser(userId)
        if (profile == null) {
            logger.warn("Import folder scan requested for profile {}, which does not exist.", userId)
            return ScanResult(0, 0, 0, 0)
        }
        val profileName = profile.displayName

        logger.info("Import folder scan triggered for profile {} ('{}')", userId, profileName)
        val importDir = File(rootDir, "import/${profile.importFolder}")
        // A missing folder is created here so that later scans have a place to read from.
        if (!importDir.exists() || !importDir.isDirectory) {
            importDir.mkdirs()
            logger.info("Import folder {} did not exist; created and completed scan with zero items.", importDir)
            return ScanResult(0, 0, 0, 0)
        }

        // The walk also descends into subfolders. The list is built before the loop, so deleting
        // files inside the loop does not disturb the iteration.
        val files = importDir.walkTopDown().filter { it.isFile }.toList()
        logger.info("Found {} files in {}.", files.size, importDir)

        for (file in files) {
            // The extension is lowercased, so "JPG" and "jpg" match alike. Unsupported files are
            // not counted in scanned and are left in the folder.
            val ext = file.extension.lowercase()
            if (ext in MediaTypes.SUPPORTED_EXTENSIONS) {
                scanned++
                try {
                    val sha256Val = ImageUtils.calculateSha256(file)

                    // The hash lookup is scoped to this profile. A file already held is removed
                    // from the import folder without being imported.
                    if (photoRepository.findByEitherHash(userId, listOf(sha256Val)) != null) {
                        duplicates++
                        logger.info("Skipped duplicate file: {} (SHA-256: {}). Deleting from import folder.", file.name, sha256Val)
                        file.delete()
                        continue
                    }

                    // Import into organized storage, then drop the source out of the import folder.
                    photoImporter.importPhoto(
                        file,
                        userId,
                        sha256Val,
                        file.name,
                        null,
                        rootDir,
                    )
                    // The source is deleted only after importPhoto returns. If the import throws,
                    // the file stays in place and is counted as an error, so a later scan tries it
                    // again.
                    file.delete()
                    logger.info("Successfully imported and moved file: {} to organized storage (SHA-256: {}).", file.name, sha256Val)
                    imported++
                } catch (e: Exception) {
                    logger.error("Failed to import file {}: {}", file.name, e.message, e)
                    errors++
                }
            } else {
                logger.warn("Skipped unsupported file type: {}", file.name)
            }
        }

        val result = ScanResult(scanned, imported, duplicates, errors)
        logger.info(
            "Import folder scan completed for profile {}. Scanned: {}, Imported: {}, Duplicates: {}, Errors: {}",
            userId,
            scanned,
            imported,
            duplicates,
            errors,
        )

        // Example: 5 supported files with 3 imported, 1 duplicate and 1 failure log "Imported 3 of
        // 5 file(s) from the import folder, 1 already held, 1 failed".
        if (scanned > 0) {
            val details = buildString {
                append("Imported $imported of $scanned file(s) from the import folder")
                if (duplicates > 0) append(", $duplicates already held")
                if (errors > 0) append(", $errors failed")
            }
            auditLogRepository.logAction(userId, "IMPORT_MEDIA", details)
        }

        return result
    }
}
