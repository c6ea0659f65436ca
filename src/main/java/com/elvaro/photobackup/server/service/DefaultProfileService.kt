/*
 * Manages the profile lifecycle. Creating a profile picks an import folder name not already taken,
 * registers the user, makes its directories and writes an audit entry. A rename is audited only
 * when the repository reports Updated. Deletion counts pending media files in the import folder
 * first. Then, inside one write transaction, it reads the media counts and deletes the user row
 * only when no live media and no pending files remain. Directory removal and the audit entry run
 * only after the transaction has returned Deleted.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.UserDto
import com.elvaro.photobackup.server.db.AuditLogRepository
import com.elvaro.photobackup.server.db.DatabaseProvider
import com.elvaro.photobackup.server.db.ProfileDeleteOutcome
import com.elvaro.photobackup.server.db.ProfileUpdateOutcome
import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.util.ImportFolderUtils
import com.elvaro.photobackup.server.util.MediaTypes
import java.io.File
import org.slf4j.LoggerFactory

/**
 * Creates, renames and deletes profiles, together with their
 * directories and audit entries.
 */
class DefaultProfileService(
    private val dbProvider: DatabaseProvider,
    private val userRepository: UserRepository,
    private val auditLogRepository: AuditLogRepository
) : ProfileService {

    private val logger = LoggerFactory.getLogger(DefaultProfileService::class.java)

    override fun validateDisplayName(displayName: String): String? =
        ProfileValidator.validateDisplayName(displayName)

    override fun createProfile(displayName: String, rootDir: File): UserDto {
        // The lambda lets the helper test each candidate folder name against the repository and
        // settle on one that is free; how candidates are formed is left to ImportFolderUtils.
        val importFolder = ImportFolderUtils.uniqueImportFolder(displayName) { candidate ->
            userRepository.isImportFolderTaken(candidate)
        }
        // A null from registerUser is turned into an IllegalStateException by error().
        val profile = userRepository.registerUser(displayName, importFolder)
            ?: error("registerUser returned null for a name that passed validation")

        // Create the profile's import and storage directories.
        File(rootDir, "import/${profile.importFolder}").mkdirs()
        // Storage is keyed by the numeric profile id, while the import directory uses the folder
        // name chosen above.
        File(rootDir, "storage/${profile.id}").mkdirs()

        auditLogRepository.logAction(profile.id, "CREATE_PROFILE", "Created profile '${profile.displayName}'")
        return profile
    }

    override fun renameProfile(userIdVal: Int, newDisplayName: String): ProfileUpdateOutcome {
        val outcome = userRepository.updateDisplayName(userIdVal, newDisplayName)
        if (outcome is ProfileUpdateOutcome.Updated) {
            // The audit text uses the display name carried by the returned user, not the raw
            // argument.
            auditLogRepository.logAction(userIdVal, "UPDATE_PROFILE", "Renamed profile to '${outcome.user.displayName}'")
        }
        return outcome
    }

    override fun deleteProfile(userIdVal: Int, rootDir: File, operatorId: Int?): ProfileDeleteOutcome {
        val profile = userRepository.getUser(userIdVal)
        if (profile == null) {
            logger.warn("deleteProfile: profile {} does not exist", userIdVal)
            return ProfileDeleteOutcome.NotFound
        }

        // Media files still waiting in the import folder block deletion.
        val pendingImports = pendingImportCount(profile.importFolder, rootDir)

        // The media counts and the row delete share one write transaction, but the pending-import
        // count is taken just before it.
        val outcome = dbProvider.writeTransaction {
            val (live, trashed) = userRepository.getMediaCounts(userIdVal)
            // Live media are checked first, so they decide the message when both conditions hold.
            // Trashed items alone never block: with live 0, trashed 3 and no pending files, the
            // profile is deleted.
            when {
                // A profile that still holds photos or videos is never deleted.
                live > 0L -> ProfileDeleteOutcome.Rejected(
                    reason = "'${profile.displayName}' still holds $live photos or videos" +
                            (if (trashed > 0L) " ($trashed in the trash)" else "") +
                            ". Remove them, empty the trash, and try again.",
                    photoCount = live,
                    trashedCount = trashed,
                    pendingImportCount = pendingImports
                )
                pendingImports > 0 -> ProfileDeleteOutcome.Rejected(
                    reason = "'${profile.displayName}' has $pendingImports files waiting in " +
                            "import/${profile.importFolder}. Scan or remove them, and try again.",
                    photoCount = 0,
                    trashedCount = 0,
                    pendingImportCount = pendingImports
                )
                else -> {
                    userRepository.deleteUserRow(userIdVal)
                    logger.info("deleteProfile: profile {} ('{}') deleted", userIdVal, profile.displayName)
                    ProfileDeleteOutcome.Deleted(userIdVal, profile.displayName)
                }
            }
        }

        if (outcome is ProfileDeleteOutcome.Deleted) {
            // Only an empty profile reaches this point.
            removeProfileDirectories(userIdVal, profile.importFolder, rootDir)
            // The entry is logged under operatorId, which may be null, not under the deleted
            // profile's id.
            auditLogRepository.logAction(operatorId, "DELETE_PROFILE", "Deleted profile '${profile.displayName}'")
        }
        return outcome
    }

    private fun pendingImportCount(importFolder: String, rootDir: File): Int {
        val inbox = File(rootDir, "import/$importFolder")
        if (!inbox.isDirectory) return 0
        // Counts recursively, and only regular files that MediaTypes.isMedia accepts, so other
        // files never block deletion. A missing folder counts as 0.
        return inbox.walkTopDown()
            .filter { it.isFile && MediaTypes.isMedia(it.name) }
            .count()
    }

    private fun removeProfileDirectories(userIdVal: Int, importFolder: String, rootDir: File) {
        listOf(
            File(rootDir, "storage/$userIdVal"),
            File(rootDir, "storage/.thumbnails/$userIdVal"),
            File(rootDir, "storage/.screen/$userIdVal"),
            File(rootDir, "import/$importFolder")
        ).forEach { dir ->
            if (dir.exists()) {
                // A false result from a partial delete is only logged, so the caller still
                // receives Deleted.
                val removed = dir.deleteRecursively()
                logger.info("deleteProfile: removed directory {} (success: {})", dir.absolutePath, removed)
            }
        }
    }
}
