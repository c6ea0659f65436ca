package com.elvaro.photobackup.config

import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.Properties

/**
 * Resolves the server's [ServerConfig] from an optional `photobackup.properties` file, overridden by
 * per-field environment variables.
 *
 * The file uses standard Java properties syntax (`key = value`, `#` comments). Each key has a
 * matching environment variable, so values can be supplied without a file.
 */
object ServerConfigLoader {

  /** Name of the configuration file searched for in the working directory and next to the jar. */
  const val FILE_NAME = "photobackup.properties"

  private const val KEY_ROOT = "storage.root"
  private const val KEY_PASSWORD = "server.password"
  private const val KEY_TV = "tv.enabled"

  private const val ENV_ROOT = "PHOTO_BACKUP_ROOT"
  private const val ENV_PASSWORD = "PHOTO_BACKUP_PASSWORD"
  private const val ENV_TV = "PHOTO_BACKUP_TV"
  private const val ENV_CONFIG_PATH = "PHOTO_BACKUP_CONFIG"

  private val TRUTHY = setOf("1", "true", "yes", "on")
  private val FALSY = setOf("0", "false", "no", "off")

  /**
   * The configuration files that will be looked for, in precedence order.
   *
   * `PHOTO_BACKUP_CONFIG`, when set, is the only entry. Otherwise: the working directory, the
   * directory the jar sits in, then `~/.familyphotobackup/`.
   */
  fun searchPath(env: (String) -> String? = System::getenv): List<File> {
    // An explicit path replaces the search entirely, even when that file does not exist; load then
    // reads no file instead of trying the other locations.
    explicitPath(env)?.let { return listOf(it) }
    // The working directory and the jar directory may be the same, so duplicates are dropped by
    // absolute path.
    return listOfNotNull(
      File(FILE_NAME).absoluteFile,
      jarDirectory()?.let { File(it, FILE_NAME) },
      File(System.getProperty("user.home"), ".familyphotobackup/$FILE_NAME")
    )
      .distinctBy { it.absolutePath }
  }

  private fun explicitPath(env: (String) -> String?): File? =
    env(ENV_CONFIG_PATH)?.trim()?.takeIf { it.isNotEmpty() }?.let { File(it) }

  /** Directory containing the running jar, so a packaged install can ship its config beside it. */
  private fun jarDirectory(): File? {
    return runCatching {
        val source = ServerConfigLoader::class.java.protectionDomain?.codeSource ?: return null
        val location = source.location ?: return null
        // The URL path is percent-encoded, e.g. a space arrives as %20, so it is decoded before
        // becoming a file path. A '+' in it is a literal plus, so it is escaped first: form
        // decoding would turn it into a space.
        val decoded = URLDecoder.decode(location.path.replace("+", "%2B"), Charsets.UTF_8)
        // Run from a classes directory rather than a jar, the location is a directory, and this
        // yields null.
        File(decoded).takeIf { it.isFile }?.parentFile
      }
      .getOrNull()
  }

  /**
   * Loads the effective configuration. Never throws: an unreadable or malformed file is logged and
   * its settings fall back to defaults and to the environment, so a typo in the file cannot stop the
   * server from starting.
   */
  fun load(env: (String) -> String? = System::getenv): ServerConfig {
    // The first existing file wins; files later in the path are not read or merged.
    val file = searchPath(env).firstOrNull { it.isFile }
    val props = Properties()

    if (file != null) {
      runCatching { file.inputStream().use { props.load(it) } }
        .onFailure {
          logger.error("[Config] Could not read {}: {}. Continuing with defaults.", file, it.message)
        }
    }

    // A blank value counts as not set.
    val configuredRoot = loadSetting(env, props, KEY_ROOT, ENV_ROOT)?.takeIf { it.isNotBlank() }
    // "~/photos" becomes "<user.home>/photos"; any other value is used as given.
    val rootDir = configuredRoot?.let { File(expandHome(it)) }
      ?: File(System.getProperty("user.home"), "Pictures" + File.separator + "FamilyPhotoBackup")

    // An environment variable set to an empty string still overrides the file, then reads as blank
    // here, so the password becomes null.
    val password = loadSetting(env, props, KEY_PASSWORD, ENV_PASSWORD)?.takeIf { it.isNotBlank() }
    val tvEnabled = parseBoolean(loadSetting(env, props, KEY_TV, ENV_TV), KEY_TV)

    val config = ServerConfig(
      rootDir = rootDir,
      rootIsExplicit = configuredRoot != null,
      password = password,
      tvEnabled = tvEnabled,
      sourceFile = file
    )

    if (file != null) {
      logger.info("[Config] Loaded {}", file.absolutePath)
      warnIfPasswordIsWorldReadable(file, config.password)
    } else {
      // Recomputed only to tell a missing explicit file apart from an empty search.
      val explicit = explicitPath(env)
      if (explicit != null) {
        logger.warn(
          "[Config] {} points at {}, which does not exist. No configuration file was read; using defaults and environment.",
          ENV_CONFIG_PATH, explicit.absolutePath
        )
      } else {
        logger.info(
          "[Config] No {} found; using defaults and environment. Searched: {}",
          FILE_NAME,
          searchPath(env).joinToString(", ") { it.absolutePath }
        )
      }
    }
    logger.info("[Config] {}", config.describe())
    return config
  }

  /** Expand a leading `~`, which neither the JVM nor the filesystem resolves on its own. */
  private fun expandHome(path: String): String {
    // Both the platform separator and '/' are accepted; forms like "~user" are returned unchanged.
    if (path != "~" && !path.startsWith("~" + File.separator) && !path.startsWith("~/")) {
      return path
    }
    val home = System.getProperty("user.home")
    // With user.home "/home/a": "~" gives "/home/a" and "~/pics" gives "/home/a/pics".
    return home + path.substring(1)
  }

  private fun parseBoolean(value: String?, key: String): Boolean {
    if (value == null) return false
    // " Yes " and "ON" both count as true; unset, blank or unrecognised values give false.
    val normalised = value.trim().lowercase()
    if (normalised.isEmpty()) return false
    return when {
      normalised in TRUTHY -> true
      normalised in FALSY -> false
      else -> {
        logger.warn("[Config] {}='{}' is not a yes/no value; treating it as disabled.", key, value)
        false
      }
    }
  }

  /**
   * A configuration file that holds a password should be readable only by its owner, since the
   * plaintext credential otherwise sits on disk for any local user to read.
   *
   * The check is skipped on filesystems that do not report POSIX permissions (e.g. Windows) - there
   * is nothing to warn about, and the absent answer is not itself an error.
   */
  private fun warnIfPasswordIsWorldReadable(file: File, password: String?) {
    if (password.isNullOrBlank()) return

    // Any failure to read permissions ends the check silently, without a log line.
    runCatching {
      val permissions = Files.getPosixFilePermissions(file.toPath())
      val exposed = permissions.intersect(
        setOf(
          PosixFilePermission.GROUP_READ,
          PosixFilePermission.OTHERS_READ
        )
      )
      if (exposed.isNotEmpty()) {
        logger.warn(
          "[Config] {} holds a server password and is readable by other users on this machine. " +
            "Restrict it with: chmod 600 {}",
          file.absolutePath, file.absolutePath
        )
      }
    }
  }

  /** Environment variable first, then the properties file, then nothing (caller applies the default). */
  private fun loadSetting(
    env: (String) -> String?,
    props: Properties,
    key: String,
    envKey: String
  ): String? = env(envKey) ?: props.getProperty(key)?.trim()
}
