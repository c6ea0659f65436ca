/*
 * Serializable container whose only field is a list of CalendarYear entries.
 */
package com.elvaro.photobackup.model

import kotlinx.serialization.Serializable

@Serializable
data class CalendarDto(
    val years: List<CalendarYear>
)
