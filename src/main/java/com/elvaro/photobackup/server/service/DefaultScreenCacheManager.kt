/*
 * Keeps an in-memory index of rendered screen files under one root directory and deletes the
 * oldest-accessed ones when their total size grows too large. init sets the root and the size
 * limits, then rebuilds the index from disk. The record calls each resolve the given file to a
 * canonical path and ignore anything outside the root. They then keep the entries map and the
 * running byte total in step. Any call that pushes the total above the limit runs evictLocked().
 * Before init the root is null, so every record call returns without effect.
 */
package com.elvaro.photobackup.server.service

import java.io.File
import java.util.LinkedHashMap
import org.slf4j.LoggerFactory

/**
 * In-memory LRU index for the screen-render cache directory.
 *
 * Tracks every `*_screen.jpg` file with its on-disk size and last-access
 * timestamp. When the total exceeds [maxBytes], the least-recently-used
 * entries are evicted until the cache drops to 80% of the limit
 * (hysteresis to avoid rapid thrashing).
 *
 * All methods are thread-safe and guarded by a single [synchronized] lock.
 *
 * Call [init] before any cache operations are used.
 */
object DefaultScreenCacheManager : ScreenCacheManager {

    private val logger = LoggerFactory.getLogger(DefaultScreenCacheManager::class.java)

    /**
     * Size and access time are mutable so that a rewrite or access can update the existing entry
     * in place.
     */
    private class CacheEntry(
        val file: File,
        var size: Long,
        var lastAccessTime: Long,
    )

    private val lock = Any()
    /**
     * Keyed by canonical path string; insertion order is not used, because eviction sorts by
     * lastAccessTime instead.
     */
    private val entries = LinkedHashMap<String, CacheEntry>()

    private var rootDirectory: File? = null
    private var maxBytes = 500L * 1024 * 1024
    private var lowWaterMarkBytes = (maxBytes * 0.8).toLong()
    /**
     * Running sum of entry sizes, clamped at zero whenever bytes are subtracted.
     */
    private var currentBytes = 0L
    private var initialized = false

    override fun init(screenDir: File, maxMb: Long) = synchronized(lock) {
        rootDirectory = screenDir
        // A request below 10 MB is raised to 10 MB. For example, maxMb = 5 gives 10485760 bytes
        // and a low-water mark of 8388608.
        maxBytes = maxMb.coerceAtLeast(10L) * 1024 * 1024
        lowWaterMarkBytes = (maxBytes * 0.8).toLong().coerceAtLeast(0L)
        // The rescan runs while the lock is still held and may already evict files if the existing
        // directory is over the limit.
        rescanLocked()
        initialized = true
    }

    override fun recordWrite(file: File) = synchronized(lock) {
        val root = rootDirectory ?: return@synchronized
        // Canonical paths resolve ".." and symlinks so that one file always maps to one key; if
        // resolution throws, the absolute path is used instead.
        val canonRoot = runCatching { root.canonicalFile }.getOrElse { root.absoluteFile }
        val canonFile = runCatching { file.canonicalFile }.getOrElse { file.absoluteFile }

        if (!canonFile.path.startsWith(canonRoot.path)) return@synchronized

        val key = canonFile.path
        val size = canonFile.length().coerceAtLeast(0L)
        val now = System.currentTimeMillis()

        // On a rewrite, the old size is subtracted before the new one is added, so the total is
        // not counted twice.
        val existing = entries[key]
        if (existing != null) {
            currentBytes -= existing.size
            existing.size = size
            existing.lastAccessTime = now
            currentBytes += existing.size
        } else {
            entries[key] = CacheEntry(canonFile, size, now)
            currentBytes += size
        }

        // Eviction starts only when the total is strictly above the limit. It then runs down to
        // the low-water mark, not just below the limit.
        if (currentBytes > maxBytes) {
            evictLocked()
        }
    }

    override fun recordAccess(file: File) = synchronized(lock) {
        val root = rootDirectory ?: return@synchronized
        val canonRoot = runCatching { root.canonicalFile }.getOrElse { root.absoluteFile }
        val canonFile = runCatching { file.canonicalFile }.getOrElse { file.absoluteFile }

        if (!canonFile.path.startsWith(canonRoot.path)) return@synchronized

        val key = canonFile.path
        val now = System.currentTimeMillis()

        val existing = entries[key]
        if (existing != null) {
            existing.lastAccessTime = now
        } else if (canonFile.exists() && canonFile.isFile) {
            val size = canonFile.length().coerceAtLeast(0L)
            entries[key] = CacheEntry(canonFile, size, now)
            currentBytes += size
            if (currentBytes > maxBytes) {
                evictLocked()
            }
        }
    }

    override fun recordDelete(file: File) = synchronized(lock) {
        val root = rootDirectory ?: return@synchronized
        val canonRoot = runCatching { root.canonicalFile }.getOrElse { root.absoluteFile }
        val canonFile = runCatching { file.canonicalFile }.getOrElse { file.absoluteFile }

        if (!canonFile.path.startsWith(canonRoot.path)) return@synchronized

        val key = canonFile.path
        // Removing a path that is not indexed leaves the total unchanged.
        val existing = entries.remove(key)
        if (existing != null) {
            currentBytes -= existing.size
            currentBytes = currentBytes.coerceAtLeast(0L)
        }
    }

    override fun currentSizeBytes(): Long = synchronized(lock) { currentBytes }

    override fun entryCount(): Int = synchronized(lock) { entries.size }

    override fun resetForTesting(screenDir: File, maxMb: Long) {
        init(screenDir, maxMb)
    }

    /**
     * Must be called with the lock held. It discards the current index and rebuilds it from the
     * files on disk.
     */
    private fun rescanLocked() {
        entries.clear()
        currentBytes = 0L
        val root = rootDirectory ?: return
        if (!root.exists() || !root.isDirectory) return

        root.walkTopDown()
            .filter { it.isFile && it.name.endsWith("_screen.jpg") }
            .forEach { file ->
                val canonFile = runCatching { file.canonicalFile }.getOrElse { file.absoluteFile }
                val size = canonFile.length().coerceAtLeast(0L)
                // A lastModified of 0 means the time could not be read, so the file is treated as
                // just accessed.
                val lastAccess = canonFile.lastModified().takeIf { it > 0L } ?: System.currentTimeMillis()
                entries[canonFile.path] = CacheEntry(canonFile, size, lastAccess)
                currentBytes += size
            }

        logger.info(
            "[ScreenCache] Initialized cache at {} with {} files ({} MB / {} MB)",
            root.absolutePath,
            entries.size,
            currentBytes / (1024 * 1024),
            maxBytes / (1024 * 1024),
        )

        if (currentBytes > maxBytes) {
            evictLocked()
        }
    }

    /**
     * Must be called with the lock held. For example, with a limit of 10 MB and a total of 11 MB,
     * it deletes the least-recently-accessed files until the total is at most 8 MB.
     */
    private fun evictLocked() {
        val root = rootDirectory ?: return
        val targetBytes = lowWaterMarkBytes
        // Iterating a sorted copy lets the loop remove entries from the map without a
        // ConcurrentModificationException.
        val sortedEntries = entries.values.sortedBy { it.lastAccessTime }

        var evictedCount = 0
        var evictedBytes = 0L

        for (entry in sortedEntries) {
            if (currentBytes <= targetBytes) break

            val file = entry.file
            val size = entry.size
            if (file.exists()) {
                val deleted = file.delete()
                // If a delete fails, the entry and its bytes stay indexed and the next-oldest file
                // is tried.
                if (!deleted) continue
                evictedBytes += size
                currentBytes -= size
                currentBytes = currentBytes.coerceAtLeast(0L)
                entries.remove(file.path)
                evictedCount++

                // Clean up empty parent folders so the cache tree stays tidy.
                val parent = file.parentFile
                // Only the immediate parent is removed, never the root itself.
                if (parent != null && parent != root && parent.isDirectory) {
                    val children = parent.list()
                    if (children != null && children.isEmpty()) {
                        parent.delete()
                    }
                }
            } else {
                // A file already missing from disk is dropped from the index without counting as
                // an eviction.
                currentBytes -= size
                currentBytes = currentBytes.coerceAtLeast(0L)
                entries.remove(file.path)
            }
        }

        logger.info(
            "[ScreenCache] Evicted {} renders (freed {} KB), cache now at {} KB / {} KB",
            evictedCount,
            evictedBytes / 1024,
            currentBytes / 1024,
            maxBytes / 1024,
        )
    }
}
