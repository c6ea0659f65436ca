@file:JvmName("StorageCheckerKt")

package com.elvaro.photobackup.server.util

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
