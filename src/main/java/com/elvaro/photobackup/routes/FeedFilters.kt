package com.elvaro.photobackup.routes

/**
 * All filters accepted by the paginated feed endpoints. Every field is optional;
 * null means "no filter".
 *
 * @property year        year
 * @property month       month
 * @property day         day
 * @property tag         tag name
 * @property mediaType   media type
 * @property startDate   lower date bound
 * @property endDate     upper date bound
 * @property contributor filter to a single contributor
 * @property sortOrder   sort direction, "DESC" by default
 */
internal data class FeedFilters(
    val year: Int? = null,
    val month: String? = null,
    val day: String? = null,
    val tag: String? = null,
    val mediaType: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val contributor: Int? = null,
    val sortOrder: String = "DESC"
)
