/*
 * Serializable album change request whose two fields are both optional and default to null.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumUpdateRequest(
    val name: String? = null,
    val coverPhotoId: Int? = null
)
