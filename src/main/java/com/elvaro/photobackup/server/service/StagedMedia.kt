/*
 * Groups one media file's details: owner id, storage name and path, size, a hash and an optional
 * second hash, optional capture time, EXIF data and a video flag.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.util.ExifMetadata

data class StagedMedia(
    val userId: Int,
    val storageName: String,
    val relativePath: String,
    val originalFilename: String,
    val fileSize: Long,
    val sha256: String,
    val altSha256: String?,
    val captureTime: String?,
    val exif: ExifMetadata,
    val isVideo: Boolean
)
