/*
 * Holds one photo or video record's values; owner, file name, path, size and hash are required,
 * while every other field defaults to null or false.
 */
package com.elvaro.photobackup.server.db

data class NewPhoto(
    val userId: Int,
    val filename: String,
    val filepath: String,
    val fileSize: Long,
    val sha256: String,
    val captureTime: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationName: String? = null,
    val cameraModel: String? = null,
    val isVideo: Boolean = false,
    val altSha256: String? = null,
    val originalFilename: String? = null,
)
