/*
 * Describes one album with its owner, item count and an optional, nullable cover URL.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class TvAlbumDto(
    val id: Int,
    val name: String,
    val owner: String,
    val itemCount: Int,
    val coverUrl: String?,
)
