package com.elvaro.photobackup.server.util

import java.io.IOException

/**
 * Thrown when the host filesystem has no room for the file being saved.
 */
class InsufficientStorageException(
        message: String = "Server storage is full: unable to store uploaded photo.",
) : IOException(message)
