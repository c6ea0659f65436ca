package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/**
 * Photo ids together with the [generation] they belong to.
 */
@Serializable
data class PhotoIndexDto(
    val generation: Long,
    val ids: List<Int>
)
