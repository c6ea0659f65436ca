/*
 * Holds one error tied to a named field, with optional detail.
 */
package com.elvaro.photobackup.model

data class FieldError(
    val field: String,
    val code: String,
    val detail: String? = null,
)
