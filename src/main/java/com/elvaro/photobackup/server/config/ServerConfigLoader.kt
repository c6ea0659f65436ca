package com.elvaro.photobackup.server.config

import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.Properties

/**
 * Resolves [ServerConfig] from, in order of precedence:
 *
 *  1. environment variables (highest),
 *  2. a properties file on disk,
 *  3. built-in defaults (lowest).
 *
 * The properties file is looked for, first match wins, at:
 *
 *  1. `$PHOTO_BACKUP_CONFIG` — an explicit path, if set,
 *  2. a file named [FILE_NAME] in the current working directory,
 *  3. a file named [FILE_NAME] next to the running jar,
 *  4. `~/.familyphotobackup/photobackup.properties`.
 *
 * An explicit config ([ENV_CONFIG_PATH]) replaces the search rather than
 * joining it: a pointer that names a file should mean that file.
 *
 * The environment is passed in explicitly so the whole resolution can be
 * tested without mutating process state.
 *
 * An absent or unreadable file is not fatal: problems are logged and
 * defaults / env values are used.
 */
object ServerConfigLoader {

    const val FILE_NAME = "photobackup.properties"

    private const val KEY_ROOT = "storage.root"
    private const val KEY_PASSWORD = "server.password"
    private const val KEY_TV = "tv.enabled"
    /** Ceiling, in megabytes, for the screen cache. */
    private const val KEY_SCREEN_CACHE_MAX_MB = "screen.cache.max_mb"
    private const val KEY_HARD_DELETE = "trash.hard_delete.enabled"
    /** Shorter spelling accepted alongside [KEY_HARD_DELETE]. */
    private const val KEY_HARD_DELETE_ALT = "hard_delete.enabled"

    private const val ENV_ROOT = "PHOTO_BACKUP_ROOT"
    private const val ENV_PASSWORD = "PHOTO_BACKUP_PASSWORD"
    private const val ENV_TV = "PHOTO_BACKUP_TV"
    private const val ENV_SCREEN_CACHE_MAX_MB = "PHOTO_BACKUP_SCREEN_CACHE_MAX_MB"
    private const val ENV_HARD_DELETE = "PHOTO_BACKUP_HARD_DELETE"

    /** Default ceiling, in megabytes, for the screen cache. */
    const val DEFAULT_SCREEN_CACHE_MAX_MB = 500L

    /** Smallest ceiling accepted; configured values below it are raised to it. */
    private const val MIN_SCREEN_CACHE_MAX_MB = 10L

    /** Environment variable naming an explicit configuration file. */
    private const val ENV_CONFIG_PATH = "PHOTO_BACKUP_CONFIG"

    /** Truthy spellings accepted for boolean settings, compared case-insensitively. */
    private val TRUTHY = setOf("1", "true", "yes", "on")
    private val FALSY = setOf("0", "false", "no", "off")

    /**
     * The paths [load] will look at, in precedence order, for the environment
     * it would read.
     *
     * An explicit configuration ([ENV_CONFIG_PATH]) is the only candidate: the
     * point of naming a file is that no other is consulted.
     *
     * @param env environment accessor; injectable for tests.
     */
    fun searchPath(env: (String) -> String? = { System.getenv(it) }): List<File> {
        // The explicit path is returned even if it does not exist, so load reads no file at all
        // rather than searching further.
        explicitPath(env)?.let { return listOf(it) }
        val candidates = listOf(
            File(FILE_NAME).absoluteFile,
            jarDirectory()?.let { File(it, FILE_NAME) },
            File(System.getProperty("user.home"), ".familyphotobackup/$FILE_NAME"),
        )
        // When the working directory is the jar's directory, both candidates name the same file,
        // and it is listed once.
        return candidates.filterNotNull().distinctBy { it.absolutePath }
    }

    /** The configuration file a deployment explicitly names, or null if it names none. */
    private fun explicitPath(env: (String) -> String?): File? =
        env(ENV_CONFIG_PATH)?.trim()?.takeIf { it.isNotEmpty() }?.let { File(it) }

    /** Directory holding the running jar, or null when the code does not come from a jar file. */
    private fun jarDirectory(): File? = runCatching {
        val source = ServerConfigLoader::class.java.protectionDomain?.codeSource?.location
            ?: return null
        // The code source URL is percent-encoded, so "%20" must become a space for the File to
        // match the real path. A '+' in it is a literal plus, so it is escaped first: form
        // decoding would turn it into a space.
        val self = File(URLDecoder.decode(source.path.replace("+", "%2B"), Charsets.UTF_8))
        // Only a jar file has a containing directory worth searching; a class directory yields nothing.
        if (self.isFile) self.parentFile else null
    }.getOrNull()

    /** Reads the configuration from the environment, the first existing file on [searchPath] and the defaults. */
    fun load(env: (String) -> String? = { System.getenv(it) }): ServerConfig {
        // isFile skips both missing paths and directories that happen to carry the file name.
        val located: File? = searchPath(env).firstOrNull { it.isFile }
        val fileProps = Properties()

        if (located != null) {
            try {
                // Properties.load stores entries as it reads them, so keys read before a failure
                // stay in fileProps and are still used. The file is read as UTF-8, the charset the
                // installer writes.
                located.reader(Charsets.UTF_8).use { fileProps.load(it) }
            } catch (e: Throwable) {
                logger.error("[Config] Could not read {}: {}. Continuing with defaults.", located, e.message)
            }
        }

        // A blank root is treated as unset, which keeps storageRootConfigured false.
        val rootSetting = loadSetting(env, fileProps, KEY_ROOT, ENV_ROOT)?.takeIf { it.isNotBlank() }
        val root = if (rootSetting != null) {
            File(expandHome(rootSetting))
        } else {
            File(System.getProperty("user.home"), "Pictures" + File.separator + "FamilyPhotoBackup")
        }

        // Unparseable or overflowing text falls back to the default, and small values are raised.
        // For example, "abc" gives 500, while "3" and "-5" both give 10.
        val screenCacheMaxMb =
            loadSetting(env, fileProps, KEY_SCREEN_CACHE_MAX_MB, ENV_SCREEN_CACHE_MAX_MB)?.toLongOrNull()
                ?.coerceAtLeast(MIN_SCREEN_CACHE_MAX_MB)
                ?: DEFAULT_SCREEN_CACHE_MAX_MB

        // The environment spells hard deletion one way; the file accepts either.
        val hardDelete = parseBoolean(
            loadSetting(env, fileProps, KEY_HARD_DELETE, ENV_HARD_DELETE)
                ?: loadSetting(env, fileProps, KEY_HARD_DELETE_ALT, ENV_HARD_DELETE),
            KEY_HARD_DELETE,
        )

        // For hard deletion, ENV_HARD_DELETE is consulted first, then KEY_HARD_DELETE, then
        // KEY_HARD_DELETE_ALT. A blank KEY_HARD_DELETE still counts as present, so the alternative
        // key is not read and the result is false.
        val config = ServerConfig(
            rootDir = root,
            rootIsExplicit = rootSetting != null,
            password = loadSetting(env, fileProps, KEY_PASSWORD, ENV_PASSWORD)?.takeIf { it.isNotBlank() },
            tvEnabled = parseBoolean(loadSetting(env, fileProps, KEY_TV, ENV_TV), KEY_TV),
            sourceFile = located,
            screenCacheMaxMb = screenCacheMaxMb,
            hardDeleteEnabled = hardDelete,
        )

        if (located != null) {
            logger.info("[Config] Loaded {}", located.absolutePath)
            warnIfPasswordIsWorldReadable(located, config.password)
        } else {
            val explicit = explicitPath(env)
            if (explicit != null) {
                // Naming a file that does not exist is a mistake to report, not a
                // silent fall back onto some other configuration found on the way.
                logger.warn(
                    "[Config] {} points at {}, which does not exist. No configuration file was read; using defaults and environment.",
                    ENV_CONFIG_PATH,
                    explicit.absolutePath,
                )
            } else {
                logger.info(
                    "[Config] No {} found; using defaults and environment. Searched: {}",
                    FILE_NAME,
                    searchPath(env).joinToString(", ") { it.absolutePath },
                )
            }
        }
        logger.info("[Config] {}", config.describe())
        return config
    }

    /**
     * Expands a leading `~` to the user's home directory. Anything else is
     * taken literally.
     */
    private fun expandHome(path: String): String =
        if (path == "~" || path.startsWith("~" + File.separator) || path.startsWith("~/")) {
            // "~/photos" becomes the home directory followed by "/photos". "~user" is not
            // expanded, because it lacks the separator.
            System.getProperty("user.home") + path.substring(1)
        } else {
            path
        }

    private fun parseBoolean(value: String?, key: String): Boolean {
        if (value == null) return false
        // "YES", " On " and "1" all count as true. A blank value is false and logs no warning.
        val normalised = value.trim().lowercase()
        if (normalised.isEmpty()) return false
        return when (normalised) {
            in TRUTHY -> true
            in FALSY -> false
            else -> {
                // The raw, untrimmed value is logged so the exact text in the file or environment
                // is visible.
                logger.warn("[Config] {}='{}' is not a yes/no value; treating it as disabled.", key, value)
                false
            }
        }
    }

    /**
     * The file may hold [ServerConfig.password], so on a shared machine it
     * should not be readable by other users. This is advice, not enforcement:
     * it must never stop the server from starting, and it does not apply to
     * filesystems without POSIX permissions at all.
     */
    private fun warnIfPasswordIsWorldReadable(file: File, password: String?) {
        // Without a password the file holds nothing worth protecting, so permissions are not
        // checked.
        if (password.isNullOrBlank()) return
        runCatching {
            // On a filesystem without POSIX permissions this throws, and runCatching swallows it.
            val perms = Files.getPosixFilePermissions(file.toPath())
            // Group read counts as exposure too, not only read access for others.
            val exposed = perms.intersect(
                setOf(
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.OTHERS_READ,
                )
            )
            if (exposed.isNotEmpty()) {
                logger.warn(
                    "[Config] {} holds a server password and is readable by other users on this machine. Restrict it with: chmod 600 {}",
                    file.absolutePath,
                    file.absolutePath,
                )
            }
        }
        // Failures, such as a filesystem without POSIX permissions, are ignored.
    }

    private fun loadSetting(
        env: (String) -> String?,
        props: Properties,
        key: String,
        envVar: String,
    ): String? {
        val fromEnv = env(envVar)
        // An environment variable that is set wins even when empty, and it is not trimmed. An
        // empty PHOTO_BACKUP_ROOT therefore hides the file's storage.root, and the root falls back
        // to the default.
        if (fromEnv != null) return fromEnv
        // File values are trimmed, unlike environment values.
        return props.getProperty(key)?.trim()
    }
}
