/*
 * Serializable album record with owner details, an item count and an optional embedded cover
 * photo.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/**
 * itemCount and coverPhoto have defaults, so decoded input may leave them out.
 */
@Serializable
data class AlbumDto(
    val id: Int,
    val ownerId: Int,
    val ownerName: String,
    val name: String,
    val itemCount: Long = 0,
    val createdAt: String,
    val coverPhotoId: Int?,
    val coverPhoto: PhotoDto? = null
)
