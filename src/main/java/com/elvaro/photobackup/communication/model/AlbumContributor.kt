package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/** Album contributor: owner id and owner name. */
@Serializable
data class AlbumContributor(
    val ownerId: Int,
    val ownerName: String
)
