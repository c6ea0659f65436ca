package com.elvaro.photobackup.server.util

import java.io.File

object StorageChecker {

    // Optional "free space" probe. When null we fall back to File.usableSpace.
    var freeSpaceProvider: ((File) -> Long)? = null

    // Minimum slack to keep free beyond the bytes that are about to be written.
    var minFreeSpaceMarginBytes = 10L * 1024 * 1024 // 10 MiB

    fun checkStorageAvailable(rootDir: File, requiredBytes: Long = 0L) {
        val freeBytes = freeSpaceProvider?.invoke(rootDir) ?: rootDir.usableSpace
        // The write must leave the margin free: needing 5 MiB with the default 10 MiB margin
        // requires 15 MiB free.
        if (freeBytes < requiredBytes + minFreeSpaceMarginBytes) {
            throw InsufficientStorageException(
                "Server storage is full: unable to store uploaded photo.",
            )
        }
    }
}

/**
 * Probes the throwable and its causes for a known signal that the disk is out of room.
 */
fun Throwable.isStorageFull(): Boolean {
    if (this is InsufficientStorageException) return true
    var current: Throwable? = this
    var hops = 0
    // At most ten causes are checked, so a cyclic cause chain cannot loop forever.
    while (current != null && hops++ < 10) {
        if (current is InsufficientStorageException) return true
        // Messages are lowercased first, so these phrases match in any case.
        val msg = current.message?.lowercase().orEmpty()
        if (msg.contains("no space left on device") ||
            msg.contains("not enough space on the disk") ||
            msg.contains("insufficient storage") ||
            msg.contains("storage is full")
        ) {
            return true
        }
        current = current.cause
    }
    return false
}
