package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/** Response to adding photos to an album; addedCount defaults to 0 when absent. */
@Serializable
data class AlbumAddResponse(
    val addedCount: Int = 0
)
