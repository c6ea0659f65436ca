package com.elvaro.photobackup.config

import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One logger for the whole config package; internal keeps it out of the public API.
 */
internal val logger: Logger = LoggerFactory.getLogger("com.elvaro.photobackup.Config")

/**
 * The server's effective configuration after the file and environment layers have been merged.
 *
 * Precedence, applied per field by [ServerConfigLoader.load]:
 * 1. an environment variable, when set (always wins);
 * 2. `photobackup.properties`;
 * 3. the built-in default.
 *
 * @property password the administrator password, or null when no password is configured.
 * @property tvEnabled whether the TV setting is switched on.
 * @property sourceFile the configuration file that was read, or null when none was found.
 */
data class ServerConfig(
  val rootDir: File,
  val rootIsExplicit: Boolean,
  val password: String?,
  val tvEnabled: Boolean,
  val sourceFile: File?
) {
  /** One log line describing the effective configuration. */
  fun describe(): String = buildString {
    append("storage.root=").append(rootDir.absolutePath)
    // "(default)" marks the home-directory fallback chosen when no root was configured.
    append(if (rootIsExplicit) " (configured)" else " (default)")
    // Only whether a password exists is logged, never its value, so this line can go to shared
    // logs.
    append(", server.password=").append(if (password.isNullOrBlank()) "not set" else "set")
    append(", tv.enabled=").append(tvEnabled)
  }
}
