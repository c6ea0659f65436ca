/*
 * Serializable page of albums; a missing items list or page info decodes to an empty default.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumPage(
    val items: List<AlbumDto> = emptyList(),
    val page: PageInfo = PageInfo()
)
