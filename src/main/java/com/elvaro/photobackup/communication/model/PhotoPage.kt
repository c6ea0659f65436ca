package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/**
 * A single page of [PhotoDto] items plus its [PageInfo] and generation.
 */
@Serializable
data class PhotoPage(
    val items: List<PhotoDto> = emptyList(),
    val page: PageInfo = PageInfo(),
    val generation: Long = 0L
)
