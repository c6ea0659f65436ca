package com.elvaro.photobackup.communication.error

import kotlinx.serialization.Serializable

/**
 * RFC 7807 problem-details body, enriched with field-level errors. See [ProblemType] for the `type`
 * values.
 */
@Serializable
data class ProblemDetails(
    val type: String = "",
    val title: String = "",
    val status: Int = 0,
    val detail: String? = null,
    val instance: String? = null,
    val requestId: String? = null,
    val errors: List<FieldError> = emptyList(),
)
