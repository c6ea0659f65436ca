package com.elvaro.photobackup.db

/**
 * Where a photo's file lives: owning profile, relative path, storage key,
 * SHA-256 checksum, and whether the asset is a video.
 */
data class PhotoFileLocation(
    val ownerId: Int,
    val relativePath: String,
    val storageKey: String,
    val sha256: String,
    val isVideo: Boolean
)
