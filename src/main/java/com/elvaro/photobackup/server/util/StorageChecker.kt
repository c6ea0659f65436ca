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
