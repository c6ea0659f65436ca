/*
 * Serializable pair of album name and integer owner id; neither has a default, so decoding fails
 * when either is missing.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumCreateRequest(
    val name: String,
    val ownerId: Int
)
