package com.elvaro.photobackup.server

/**
 * The server release version.
 */
object BuildInfo {
    /**
     * Kotlin inlines a const val where it is used, so callers compiled separately keep the old
     * value until rebuilt.
     */
    const val VERSION = "3.0.8"
}
