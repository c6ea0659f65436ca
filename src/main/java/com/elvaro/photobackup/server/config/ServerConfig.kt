package com.elvaro.photobackup.server.config

import java.io.File
import org.slf4j.LoggerFactory

// Logger for configuration loading.
internal val logger = LoggerFactory.getLogger("com.elvaro.photobackup.Config")

/**
 * Server settings known at startup.
 */
data class ServerConfig(
    val rootDir: File,
    /**
     * True when [rootDir] was explicitly configured; false when it is the default path.
     */
    val rootIsExplicit: Boolean,
    val password: String?,
    /**
     * Whether the TV endpoints are enabled.
     */
    val tvEnabled: Boolean,
    /** File the configuration was read from, or null when nothing was read. */
    val sourceFile: File?,
    /**
     * Combined cap, in megabytes, for the screen caches. Default 500 MB.
     */
    val screenCacheMaxMb: Long = ServerConfigLoader.DEFAULT_SCREEN_CACHE_MAX_MB,
    /**
     * Whether hard delete from the trash is allowed. Off by default.
     */
    val hardDeleteEnabled: Boolean = false,
) {

    /** A single-line summary suitable for an info log on startup. */
    fun describe(): String = buildString {
        // The absolute path shows where a relative root resolves against the working directory.
        append("storage.root=").append(rootDir.absolutePath)
        append(if (rootIsExplicit) " (configured)" else " (default)")
        // Only whether a password exists is logged, never its value; a blank password reports as
        // not set.
        append(", server.password=").append(if (password.isNullOrBlank()) "not set" else "set")
        append(", tv.enabled=").append(tvEnabled)
        append(", screen.cache.max_mb=").append(screenCacheMaxMb)
        append(", trash.hard_delete.enabled=").append(hardDeleteEnabled)
    }

    // default() leaves screenCacheMaxMb at 500 and turns TV and hard delete off.
    companion object {
        /** Baseline config for [rootDir]: nothing configured, default cache cap. */
        fun default(rootDir: File) = ServerConfig(
            rootDir = rootDir,
            rootIsExplicit = false,
            password = null,
            tvEnabled = false,
            sourceFile = null,
            hardDeleteEnabled = false,
        )
    }
}
