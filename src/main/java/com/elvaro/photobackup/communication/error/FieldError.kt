/*
 * Holds one error tied to a named field, serialized under the keys field, code and detail.
 */
package com.elvaro.photobackup.communication.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so input missing a key decodes to an empty string or a null detail.
 */
@Serializable
data class FieldError(
    @SerialName(value = "field")
    val field: String = "",
    @SerialName(value = "code")
    val code: String = "",
    @SerialName(value = "detail")
    val detail: String? = null
)
