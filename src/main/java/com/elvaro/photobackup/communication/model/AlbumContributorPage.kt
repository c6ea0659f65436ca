/*
 * Holds a serializable list of album contributors; when the items field is absent, decoding yields
 * an empty list.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumContributorPage(
    val items: List<AlbumContributor> = emptyList()
)
