/*
 * Serializable record for one photo or video, with two image URLs and a capture time that may be
 * null.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class TvMediaDto(
    val id: Int,
    val thumbnailUrl: String,
    val screenUrl: String,
    val isVideo: Boolean,
    val captureTime: String?,
    val contributor: String,
    val albumName: String,
)
