/*
 * Links a stored file's owner, relative path and storage key to its hash and media kind.
 */
package com.elvaro.photobackup.server.db

data class PhotoFileLocation(
    val ownerId: Int,
    val relativePath: String,
    val storageKey: String,
    val sha256: String,
    val isVideo: Boolean,
)
