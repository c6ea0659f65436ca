/*
 * Serializable paging metadata, where any field missing from decoded input takes its default.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/**
 * A null nextCursor or total means that value was not supplied.
 */
@Serializable
data class PageInfo(
    val limit: Int = 0,
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
    val total: Long? = null,
)
