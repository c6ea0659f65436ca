/*
 * Holds metadata read from a photo; orientation defaults to 1.
 */
package com.elvaro.photobackup.server.util

data class ExifMetadata(
    val captureTime: String?,
    val latitude: Double?,
    val longitude: Double?,
    val locationName: String?,
    val cameraModel: String?,
    val orientation: Int = 1
)
