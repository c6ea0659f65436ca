package com.elvaro.photobackup.server.service

import java.io.File

/**
 * Tracks the screen image cache on the server.
 *
 * The companion object delegates to [DefaultScreenCacheManager].
 */
interface ScreenCacheManager {
    /** Set up the cache for [screenDir] with a budget of [maxMb] megabytes. */
    fun init(screenDir: File, maxMb: Long)

    /** Record a write of a cached file. */
    fun recordWrite(file: File)

    /** Record an access to a cached file. */
    fun recordAccess(file: File)

    /** Record the deletion of a cached file. */
    fun recordDelete(file: File)

    /** Current total size of the cache in bytes. */
    fun currentSizeBytes(): Long

    /** Number of tracked files. */
    fun entryCount(): Int

    /** Reset cache state. For tests only. */
    fun resetForTesting(screenDir: File, maxMb: Long)

    /**
     * Delegating to the DefaultScreenCacheManager object lets callers write
     * ScreenCacheManager.recordWrite(file) directly; every such call reaches that one instance, so
     * cache state is shared process-wide.
     */
    companion object : ScreenCacheManager by DefaultScreenCacheManager
}
