/*
 * Holds one serialized photo or video record with owner, hash, capture metadata, tags and URLs,
 * plus a derived display name.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input.
 */
@Serializable
data class PhotoDto(
    val id: Int,
    val ownerId: Int,
    val ownerName: String,
    val filename: String? = null,
    val fileSize: Long,
    val sha256: String,
    val captureTime: String?,
    val uploadTime: String,
    val latitude: Double?,
    val longitude: Double?,
    val locationName: String?,
    val cameraModel: String?,
    val tags: List<String>,
    val thumbnailUrl: String,
    val contentUrl: String,
    val screenUrl: String = "",
    val isVideo: Boolean = false,
    val isTrashed: Boolean = false,
    val trashedAt: String? = null,
) {
    /**
     * Computed on each read and has no backing field, so it is not serialized; a null filename
     * shows as "Untitled".
     */
    val displayName: String
        get() = filename ?: "Untitled"
}
