/*
 * Holds one year's number and its months for kotlinx serialization.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/**
 * A missing months field decodes to an empty list.
 */
@Serializable
data class CalendarYear(
    val year: Int,
    val months: List<CalendarMonth> = emptyList()
)
