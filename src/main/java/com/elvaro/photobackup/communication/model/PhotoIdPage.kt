package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/**
 * A page of photo IDs plus the cursor needed to request the next page.
 */
@Serializable
data class PhotoIdPage(
    val items: List<Int> = emptyList(),
    val page: PageInfo = PageInfo(),
    val generation: Long = 0,
)
