package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/** Request body listing the photo ids to add to an album. */
@Serializable
data class AlbumAddPhotosRequest(
    val photoIds: List<Int>
)
