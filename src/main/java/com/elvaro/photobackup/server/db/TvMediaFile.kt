package com.elvaro.photobackup.server.db

/** A TV-visible media file's location on disk. */
data class TvMediaFile(val ownerId: Int, val relativePath: String, val sha256: String, val isVideo: Boolean)
