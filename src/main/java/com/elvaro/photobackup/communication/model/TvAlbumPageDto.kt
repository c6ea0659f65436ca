/*
 * Serializable wrapper that carries one album, a page of its media items, and the paging info for
 * that page.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class TvAlbumPageDto(
    val album: TvAlbumDto,
    val items: List<TvMediaDto>,
    val page: PageInfo,
)
