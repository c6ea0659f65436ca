/*
 * Serializable calendar root, where an absent years field decodes to an empty list.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class CalendarDto(
    val years: List<CalendarYear> = emptyList()
)
