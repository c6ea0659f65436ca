/*
 * Wraps a list of tag strings in a data class that kotlinx.serialization can encode.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotoTagsRequest(
    val tags: List<String>,
)
