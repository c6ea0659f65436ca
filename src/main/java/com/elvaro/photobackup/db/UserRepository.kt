/*
 * Manages user profiles and the audit log. Registration and renaming validate and trim display
 * names, and registration also derives a unique import folder from the name. Deletion first checks
 * the database and the profile's import directory, then removes the user row in a write
 * transaction, and only after that deletes the profile's directories and writes an audit entry.
 * Audit entries resolve their actor name when written, are read newest first with keyset
 * pagination, and are purged by age. isImportFolderTaken, isDisplayNameTaken and displayNameOf
 * open no transaction of their own, so callers must already be inside one.
 */
package com.elvaro.photobackup.db

import com.elvaro.photobackup.model.AuditLogDto
import com.elvaro.photobackup.model.AuditLogSlice
import com.elvaro.photobackup.model.UserDto
import com.elvaro.photobackup.util.CursorUtils
import com.elvaro.photobackup.util.MediaTypes
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.neq
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

/**
 * Unwraps the entity id into a plain Int for the transfer object.
 */
fun ResultRow.toUserDto() = UserDto(
    id = this[Users.id].value,
    displayName = this[Users.displayName],
    importFolder = this[Users.importFolder],
    createdAt = this[Users.createdAt]
)

/**
 * The user and photo references are nullable, so they become null ids rather than failing when
 * absent.
 */
fun ResultRow.toAuditLogDto() = AuditLogDto(
    id = this[AuditLogs.id].value,
    userId = this[AuditLogs.userId]?.value,
    actorName = this[AuditLogs.actorName],
    action = this[AuditLogs.action],
    details = this[AuditLogs.details],
    timestamp = this[AuditLogs.timestamp],
    photoId = this[AuditLogs.photoId]?.value
)

object UserRepository {
    private val logger = LoggerFactory.getLogger(UserRepository::class.java)

    // Both limits count characters of the trimmed text, not bytes.
    private const val MAX_DISPLAY_NAME_LENGTH = 30
    private const val MAX_IMPORT_FOLDER_LENGTH = 40

    // Fallback actor name for audit entries whose user id is null or no longer matches a row.
    const val UNKNOWN_ACTOR = "Unknown"

    // Actor name that logSystemAction passes as the override, so system entries never look up a
    // user.
    const val SYSTEM_ACTOR = "System"

    // Returns a user-facing error message, or null when the name is acceptable; checks run in
    // order, so a blank name reports blankness even if it also contains control characters.
    fun validateDisplayName(displayName: String): String? {
        val trimmed = displayName.trim()
        return when {
            trimmed.isEmpty() -> "Profile name cannot be blank."
            trimmed.length > MAX_DISPLAY_NAME_LENGTH -> "Profile name cannot exceed $MAX_DISPLAY_NAME_LENGTH characters."
            trimmed.any { it.isISOControl() } -> "Profile name cannot contain control characters."
            else -> null
        }
    }

    // Replaces control and path-unsafe characters with spaces, collapses whitespace and strips
    // edge dots and spaces; for example "a/b:  c." becomes "a b   c.", then "a b c.", then "a b
    // c".
    fun slugifyImportFolder(displayName: String): String {
        return displayName
            .map { ch ->
                when {
                    ch.isISOControl() -> ' '
                    // These are the characters that are not allowed in Windows file names, plus
                    // both slash kinds.
                    ch in "/\\:*?\"<>|" -> ' '
                    else -> ch
                }
            }
            .joinToString("")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trim('.', ' ')
            .take(MAX_IMPORT_FOLDER_LENGTH)
            .trim('.', ' ')
    }

    // Tries the slug, falling back to "profile" when the slug is empty, then appends "-2" up to
    // "-999". A taken 40-character base is cut to 38 characters before "-2", so the candidate
    // stays within the limit.
    private fun uniqueImportFolder(displayName: String): String {
        val base = slugifyImportFolder(displayName).ifEmpty { "profile" }
        if (!isImportFolderTaken(base)) return base
        for (suffix in 2..999) {
            val suffixText = "-$suffix"
            // Re-trimming after the cut keeps a dot or space from ending up just before the
            // suffix.
            val candidate = base.take(MAX_IMPORT_FOLDER_LENGTH - suffixText.length).trim('.', ' ') + suffixText
            if (!isImportFolderTaken(candidate)) return candidate
        }
        // Reached only when the base and all 998 suffixed names are taken.
        error("Could not derive a free import folder name from '$displayName'")
    }


    private fun isImportFolderTaken(folder: String): Boolean = Users.selectAll()
        .where { Users.importFolder eq folder }
        .any()

    // Loads every other user's row and compares names in Kotlin with ignoreCase, so "Anna" and
    // "anna" count as the same name; exceptId lets a rename keep its own current name.
    fun isDisplayNameTaken(name: String, exceptId: Int? = null): Boolean = Users.selectAll()
        .where { if (exceptId == null) Op.TRUE else Users.id neq exceptId }
        .any { it[Users.displayName].equals(name.trim(), ignoreCase = true) }

    // Returns null for an invalid or duplicate name. The duplicate check, the folder choice and
    // the insert all run in one write transaction.
    fun registerUser(displayName: String): UserDto? = writeTransaction {
        val name = displayName.trim()
        if (validateDisplayName(name) != null) return@writeTransaction null

        if (isDisplayNameTaken(name)) {
            logger.info("registerUser: a profile called '{}' already exists", name)
            return@writeTransaction null
        }

        val folder = uniqueImportFolder(name)
        val createdAt = Instant.now().toString()
        val id = Users.insertAndGetId {
            it[Users.displayName] = name
            it[Users.importFolder] = folder
            it[Users.createdAt] = createdAt
        }.value
        logger.info("registerUser: profile '{}' registered with id {} and import folder '{}'", name, id, folder)

        UserDto(
            id = id,
            displayName = name,
            importFolder = folder,
            createdAt = createdAt,
        )
    }

    // Ordered by id, so profiles appear in creation order.
    fun getAllUsers(): List<UserDto> = readTransaction {
        Users.selectAll().orderBy(Users.id to SortOrder.ASC).map { it.toUserDto() }
    }

    fun getUser(userIdVal: Int): UserDto? = readTransaction {
        Users.selectAll().where { Users.id eq userIdVal }.firstOrNull()?.toUserDto()
    }

    fun userExists(userIdVal: Int): Boolean = readTransaction {
        Users.selectAll().where { Users.id eq userIdVal }.any()
    }

    fun displayNameOf(userIdVal: Int): String? = Users.selectAll()
        .where { Users.id eq userIdVal }
        .firstOrNull()?.get(Users.displayName)

    // Treats null, blank and the literal text "null" as missing. Parseable instants are shown in
    // UTC with the pattern below, and anything unparseable comes back unchanged rather than
    // throwing.
    fun formatCaptureTime(isoString: String?): String {
        if (isoString.isNullOrBlank() || isoString == "null") return "unknown date/time"
        return try {
            val instant = Instant.parse(isoString)
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneId.of("UTC"))
            formatter.format(instant)
        } catch (e: Exception) {
            isoString
        }
    }

    // Writes one audit row and returns it as a DTO.
    fun logAction(
        userIdVal: Int?,
        actionVal: String,
        detailsVal: String,
        photoIdVal: Int? = null,
        actorNameOverride: String? = null,
    ): AuditLogDto = writeTransaction {
        // An id with no matching user is dropped to null, so the entry is still written instead of
        // pointing at a missing profile.
        val resolvedUserId = userIdVal?.takeIf { id ->
            Users.selectAll().where { Users.id eq id }.any()
        }

        // Precedence is explicit override, then the user's current display name, then
        // UNKNOWN_ACTOR. The name is copied into the row, so later renames do not change past
        // entries.
        val actorName = actorNameOverride
            ?: resolvedUserId?.let { displayNameOf(it) }
            ?: UNKNOWN_ACTOR

        val timestamp = Instant.now().toString()
        val logId = AuditLogs.insertAndGetId {
            it[AuditLogs.userId] = resolvedUserId
            it[AuditLogs.actorName] = actorName
            it[AuditLogs.action] = actionVal
            it[AuditLogs.details] = detailsVal
            it[AuditLogs.timestamp] = timestamp
            it[AuditLogs.photoId] = photoIdVal
        }.value

        logger.info("logAction: logged action '{}' by '{}' (id {})", actionVal, actorName, resolvedUserId)

        AuditLogDto(
            id = logId,
            userId = resolvedUserId,
            actorName = actorName,
            action = actionVal,
            details = detailsVal,
            timestamp = timestamp,
            photoId = photoIdVal,
        )
    }

    // Returns up to limit entries, newest first, optionally for one user, plus a cursor for the
    // next page.
    fun getAuditLogs(limit: Int = 100, cursor: String? = null, userIdVal: Int? = null): AuditLogSlice = readTransaction {
        var query = AuditLogs.selectAll()
        if (userIdVal != null) {
            query = query.andWhere { AuditLogs.userId eq userIdVal }
        }

        // Keyset pagination: continue strictly after the (timestamp, id) of the previous page's last row
        CursorUtils.decode(cursor)?.let { (ts, lastId) ->
            if (ts != null) {
                // A cursor whose timestamp decodes as null adds no filter, so the query starts
                // again from the newest entry.
                query = query.andWhere {
                    (AuditLogs.timestamp less ts) or
                            ((AuditLogs.timestamp eq ts) and (AuditLogs.id less lastId))
                }
            }
        }

        // One extra row tells whether another page follows
        val rows = query
            .orderBy(AuditLogs.timestamp to SortOrder.DESC, AuditLogs.id to SortOrder.DESC)
            .limit(limit + 1)
            .toList()

        val page = rows.take(limit)
        // With limit 100 the query asks for 101 rows; if 101 arrive, the page keeps the first 100
        // and the cursor is built from the 100th. A limit of 0 yields an empty page and no cursor.
        val nextCursor = if (rows.size > limit && page.isNotEmpty()) {
            val last = page.last()
            CursorUtils.encode(last[AuditLogs.timestamp], last[AuditLogs.id].value, "DESC")
        } else null

        AuditLogSlice(items = page.map { it.toAuditLogDto() }, nextCursor = nextCursor)
    }

    // Records an entry with no user id, credited to SYSTEM_ACTOR.
    fun logSystemAction(actionVal: String, detailsVal: String, photoIdVal: Int? = null): AuditLogDto =
        logAction(null, actionVal, detailsVal, photoIdVal, actorNameOverride = SYSTEM_ACTOR)

    // Checks run in order: existence, then validation, then uniqueness among other profiles; each
    // failure returns before any update.
    fun updateDisplayName(userIdVal: Int, newDisplayName: String): ProfileUpdateOutcome = writeTransaction {
        val exists = Users.selectAll().where { Users.id eq userIdVal }.any()
        if (!exists) {
            logger.warn("updateDisplayName: profile {} does not exist", userIdVal)
            return@writeTransaction ProfileUpdateOutcome.NotFound
        }

        val cleanName = newDisplayName.trim()
        validateDisplayName(cleanName)?.let { return@writeTransaction ProfileUpdateOutcome.Rejected(it) }

        if (isDisplayNameTaken(cleanName, exceptId = userIdVal)) {
            return@writeTransaction ProfileUpdateOutcome.Rejected("Another profile is already called '$cleanName'.")
        }

        Users.update({ Users.id eq userIdVal }) {
            it[Users.displayName] = cleanName
        }
        logger.info("updateDisplayName: profile {} renamed to '{}'", userIdVal, cleanName)
        // The row is re-read after the update, so the outcome carries the stored values.
        ProfileUpdateOutcome.Updated(
            Users.selectAll().where { Users.id eq userIdVal }.first().toUserDto()
        )
    }

    // The user lookup and the import directory scan run before the write transaction opens.
    // Directory removal and the audit entry happen only when the transaction returns Deleted.
    fun deleteProfile(userIdVal: Int, rootDir: File, operatorId: Int? = null): ProfileDeleteOutcome {
        val user = getUser(userIdVal)
        if (user == null) {
            logger.warn("deleteProfile: profile {} does not exist", userIdVal)
            return ProfileDeleteOutcome.NotFound
        }

        val pending = pendingImportCount(user.importFolder, rootDir)

        val outcome = writeTransaction {
            // Trashed photos count too, so a profile whose trash is not empty cannot be deleted.
            val photoCount = Photos.selectAll().where { Photos.userId eq userIdVal }.count()
            if (photoCount > 0) {
                val trashedCount = Photos.selectAll()
                    .where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq true) }
                    .count()
                val hint = if (trashedCount > 0) " ($trashedCount in the trash)" else ""
                return@writeTransaction ProfileDeleteOutcome.Rejected(
                    message = "'${user.displayName}' still holds $photoCount photos or videos$hint. " +
                        "Remove them, empty the trash, and try again.",
                    photoCount = photoCount,
                    trashedCount = trashedCount,
                    pendingImportCount = pending,
                )
            }

            // Reached only with zero photos, so both photo counts are reported as 0.
            if (pending > 0) {
                return@writeTransaction ProfileDeleteOutcome.Rejected(
                    message = "'${user.displayName}' has $pending files waiting in " +
                        "import/${user.importFolder}. Scan or remove them, and try again.",
                    photoCount = 0L,
                    trashedCount = 0L,
                    pendingImportCount = pending,
                )
            }

            Users.deleteWhere { Users.id eq userIdVal }
            logger.info("deleteProfile: profile {} ('{}') deleted", userIdVal, user.displayName)
            ProfileDeleteOutcome.Deleted(userIdVal, user.displayName)
        }

        if (outcome is ProfileDeleteOutcome.Deleted) {
            removeProfileDirectories(userIdVal, user.importFolder, rootDir)
            // Logged as the operator; a null or unknown operatorId gives an UNKNOWN_ACTOR entry.
            logAction(operatorId, "DELETE_PROFILE", "Deleted profile '${user.displayName}'")
        }
        return outcome
    }


    // Counts media files at any depth under import/<folder>, judged by MediaTypes.isMedia on the
    // file name; a missing directory counts as zero.
    private fun pendingImportCount(importFolder: String, rootDir: File): Int {
        val dir = File(rootDir, "import/$importFolder")
        if (!dir.isDirectory) return 0
        return dir.walkTopDown().count { it.isFile && MediaTypes.isMedia(it.name) }
    }


    // Each existing directory is removed on its own, so a failure on one does not stop the others.
    private fun removeProfileDirectories(userIdVal: Int, importFolder: String, rootDir: File) {
        listOf(
            File(rootDir, "storage/$userIdVal"),
            File(rootDir, "storage/.thumbnails/$userIdVal"),
            File(rootDir, "storage/.screen/$userIdVal"),
            File(rootDir, "import/$importFolder"),
        ).filter { it.exists() }.forEach { directory ->
            val leftovers = directory.walkTopDown()
                .filter { it.isFile }
                .map { it.name }
                .take(10)
                .toList()
            // At most ten leftover file names are listed, to keep the log line short.
            if (leftovers.isNotEmpty()) {
                logger.info(
                    "deleteProfile: removing {} leftover file(s) under {}: {}",
                    leftovers.size, directory, leftovers
                )
            }
            val removed = directory.deleteRecursively()
            // deleteRecursively returns false on a partial delete; this is only logged, because
            // the profile row is already gone.
            if (!removed) {
                logger.warn("deleteProfile: could not fully remove {}; the profile itself is deleted", directory)
            }
        }
    }

    // Deletes entries whose stored timestamp text sorts before now minus retentionDays, and
    // returns how many rows were deleted.
    fun purgeExpiredAuditLogs(retentionDays: Long): Int = writeTransaction {
        val cutoff = Instant.now().minus(Duration.ofDays(retentionDays)).toString()
        AuditLogs.deleteWhere { AuditLogs.timestamp less cutoff }
    }
}
