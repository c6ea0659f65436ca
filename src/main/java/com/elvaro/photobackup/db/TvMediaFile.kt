/*
 * Holds an owner id, a relative path, a content hash and a video flag for one media file.
 */
package com.elvaro.photobackup.db

data class TvMediaFile(
    val ownerId: Int,
    val relativePath: String,
    val sha256: String,
    val isVideo: Boolean
)
