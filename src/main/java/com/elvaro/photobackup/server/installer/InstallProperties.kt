/*
 * Holds the installer's server settings and moves them to and from a Java properties file.
 * loadFromFile reads the file, trims each value and falls back to defaults for any entry that is
 * missing, blank or unparseable. saveToFile writes a commented file in a layout that loadFromFile
 * reads back. The key constants are shared by both directions and by PROPERTY_DOCS, which pairs
 * each key with a label and help text for users.
 */
package com.elvaro.photobackup.server.installer

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.Properties

/**
 * Only storageRoot is required; the other settings default to no password, both features off and
 * the default screen cache quota.
 */
data class InstallProperties(
    val storageRoot: String,
    val serverPassword: String = "",
    val tvEnabled: Boolean = false,
    val hardDeleteEnabled: Boolean = false,
    val screenCacheMaxMb: Long = DEFAULT_SCREEN_CACHE_MAX_MB
) {
    companion object {
        const val KEY_STORAGE_ROOT = "storage.root"
        const val KEY_SERVER_PASSWORD = "server.password"
        const val KEY_TV_ENABLED = "tv.enabled"
        const val KEY_HARD_DELETE_ENABLED = "trash.hard_delete.enabled"
        const val KEY_SCREEN_CACHE_MAX_MB = "screen.cache.max_mb"
        const val DEFAULT_SCREEN_CACHE_MAX_MB = 500L

        /**
         * One entry per key, in the same order as the numbered sections that saveToFile writes.
         */
        val PROPERTY_DOCS = listOf(
            PropertyDoc(
                key = KEY_STORAGE_ROOT,
                label = "Photo Storage Location",
                explanation = "Directory where backed-up photos, videos, database, and thumbnails are stored. Can be on internal disk or an external hard drive (e.g. USB drive). If on an external drive, the server will monitor it and shut down cleanly if unplugged.",
                defaultValueDescription = "Default: ~/Pictures/FamilyPhotoBackup"
            ),
            PropertyDoc(
                key = KEY_SERVER_PASSWORD,
                label = "Server Password (Recommended)",
                explanation = "Shared secret password required by mobile and web clients to connect. Setting a password is recommended to secure your library against unauthorized access on your local network. Leave blank only if you prefer password-free access on a trusted private network.",
                defaultValueDescription = "Recommended: Set a password (leave blank for none)"
            ),
            PropertyDoc(
                key = KEY_TV_ENABLED,
                label = "Smart TV Album Viewer",
                explanation = "Enables an unauthenticated web slideshow at http://<machine-ip>:8080/tv/ for smart TV browsers. Only media explicitly added to albums is displayed.",
                defaultValueDescription = "Default: Disabled (false)"
            ),
            PropertyDoc(
                key = KEY_HARD_DELETE_ENABLED,
                label = "Allow Permanent Delete (Hard Delete)",
                explanation = "Allows clients to permanently delete media items from trash. When disabled (recommended), deleted items stay in trash until the 30-day retention purge.",
                defaultValueDescription = "Default: Disabled (false)"
            ),
            PropertyDoc(
                key = KEY_SCREEN_CACHE_MAX_MB,
                label = "Screen Cache Quota (MB)",
                explanation = "Maximum disk space quota in MB for 1080p preview renders in storage/.screen/. Automatically evicts least-recently-used previews when the quota is exceeded.",
                defaultValueDescription = "Default: 500 MB"
            )
        )

        /**
         * A missing file yields all defaults with the given storage root. Otherwise each key is
         * read on its own, so one malformed entry does not affect the others.
         */
        fun loadFromFile(file: File, defaultStorageRoot: String): InstallProperties {
            if (!file.exists()) {
                return InstallProperties(storageRoot = defaultStorageRoot)
            }
            val props = Properties()
            // An unreadable file just leaves the defaults in place. The file is read as UTF-8, the
            // charset saveToFile writes.
            runCatching {
                file.reader(Charsets.UTF_8).use { props.load(it) }
            }

            val rawRoot = props.getProperty(KEY_STORAGE_ROOT)?.trim()
            // A missing or whitespace-only root falls back to the caller's default rather than to
            // an empty path.
            val resolvedRoot = if (rawRoot.isNullOrBlank()) defaultStorageRoot else rawRoot

            // A missing password becomes an empty string, which saveToFile treats as no password
            // and writes as a commented-out line.
            val rawPassword = props.getProperty(KEY_SERVER_PASSWORD)?.trim() ?: ""

            val rawTv = props.getProperty(KEY_TV_ENABLED)?.trim()?.lowercase()
            // Accepts true, 1, yes or on in any letter case; anything else, including a missing
            // key, leaves the viewer off. For example, "Yes " trims and lowercases to "yes" and
            // enables it, while "enabled" disables it.
            val tvEnabled = rawTv in setOf("true", "1", "yes", "on")

            // Falls back to the older key name when the current one is absent
            val rawHard = props.getProperty(KEY_HARD_DELETE_ENABLED)?.trim()?.lowercase()
                ?: props.getProperty("hard_delete.enabled")?.trim()?.lowercase()
            // Same truthy set as the TV flag, applied to whichever of the two key names supplied a
            // value.
            val hardDeleteEnabled = rawHard in setOf("true", "1", "yes", "on")

            val rawCache = props.getProperty(KEY_SCREEN_CACHE_MAX_MB)?.trim()
            // Values below 10 are raised to 10, and non-numeric or missing values give the
            // default. For example, "5" becomes 10, "abc" becomes 500 and "2048" stays 2048.
            val screenCacheMaxMb = rawCache?.toLongOrNull()?.coerceAtLeast(10L) ?: DEFAULT_SCREEN_CACHE_MAX_MB

            return InstallProperties(
                storageRoot = resolvedRoot,
                serverPassword = rawPassword,
                tvEnabled = tvEnabled,
                hardDeleteEnabled = hardDeleteEnabled,
                screenCacheMaxMb = screenCacheMaxMb
            )
        }

        /**
         * Replaces the whole file and creates missing parent directories first. Each value is
         * written as "key = value"; Properties.load skips the whitespace around the separator.
         */
        fun saveToFile(props: InstallProperties, file: File) {
            file.parentFile?.mkdirs()
            val sb = buildString {
                appendLine("# =============================================================================")
                appendLine("#  Fotoloka Server Configuration")
                appendLine("#  Generated by Fotoloka Update-Install Wizard")
                appendLine("# =============================================================================")
                appendLine()

                appendLine("# -----------------------------------------------------------------------------")
                appendLine("# 1. Photo Storage Location")
                appendLine("# -----------------------------------------------------------------------------")
                appendLine("# Where backed-up photos, thumbnails, and database are saved.")
                // Backslashes are doubled, as Properties.load reads a single one as an escape.
                appendLine("$KEY_STORAGE_ROOT = ${props.storageRoot.replace("\\", "\\\\")}")
                appendLine()

                appendLine("# -----------------------------------------------------------------------------")
                appendLine("# 2. Server Password")
                appendLine("# -----------------------------------------------------------------------------")
                appendLine("# Shared secret password required by connecting clients. Recommended for security.")
                // A blank password is written commented out, so loading the file back yields an
                // empty password.
                if (props.serverPassword.isNotBlank()) {
                    appendLine("$KEY_SERVER_PASSWORD = ${props.serverPassword.replace("\\", "\\\\")}")
                } else {
                    appendLine("# $KEY_SERVER_PASSWORD = ")
                }
                appendLine()

                appendLine("# -----------------------------------------------------------------------------")
                appendLine("# 3. Smart TV Album Viewer")
                appendLine("# -----------------------------------------------------------------------------")
                appendLine("# Serves an album slideshow at /tv/ for smart TV browsers (unauthenticated).")
                // Booleans are written as true or false, which fall within the set that
                // loadFromFile accepts.
                appendLine("$KEY_TV_ENABLED = ${props.tvEnabled}")
                appendLine()

                appendLine("# -----------------------------------------------------------------------------")
                appendLine("# 4. Permanent Delete (Hard Delete)")
                appendLine("# -----------------------------------------------------------------------------")
                appendLine("# Allow user-initiated permanent deletion from trash via API/client.")
                // Only the current key name is written, so a file loaded through the older
                // hard_delete.enabled key is saved under the new name.
                appendLine("$KEY_HARD_DELETE_ENABLED = ${props.hardDeleteEnabled}")
                appendLine()

                appendLine("# -----------------------------------------------------------------------------")
                appendLine("# 5. Screen Cache Quota (MB)")
                appendLine("# -----------------------------------------------------------------------------")
                appendLine("# Maximum disk space quota in MB for 1080p preview renders in storage/.screen/.")
                // The quota is written as loaded, already raised to at least 10 when it came
                // through loadFromFile.
                appendLine("$KEY_SCREEN_CACHE_MAX_MB = ${props.screenCacheMaxMb}")
                appendLine()
            }
            // Written as UTF-8 to match the reader in loadFromFile.
            file.writeText(sb, Charsets.UTF_8)
            // Owner-only access; ignored on file systems without POSIX permissions
            runCatching {
                Files.setPosixFilePermissions(file.toPath(), setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
            }
        }
    }
}
