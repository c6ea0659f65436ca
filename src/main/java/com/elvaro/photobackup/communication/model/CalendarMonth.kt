/*
 * Serializable month entry: month is required, and absent days decode as empty.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class CalendarMonth(
    val month: String,
    val days: List<String> = emptyList()
)
