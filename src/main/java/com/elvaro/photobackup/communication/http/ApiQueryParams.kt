/*
 * Gives request builders one spelling for each query key; most entries are parameter names, and a
 * few are values that another parameter takes.
 */
package com.elvaro.photobackup.communication.http

/** Server v2 query parameter names and values. */
object ApiQueryParams {
    const val CURSOR = "cursor"
    const val LIMIT = "limit"
    const val SORT = "sort"
    const val VIEW = "view"
    /**
     * A value to pass with VIEW, not a parameter name.
     */
    const val VIEW_IDS = "ids"

    const val YEAR = "year"
    const val MONTH = "month"
    const val DAY = "day"
    const val TAG = "tag"
    const val MEDIA_TYPE = "mediaType"
    /**
     * A value to pass with MEDIA_TYPE, not a parameter name.
     */
    const val MEDIA_TYPE_PHOTOS = "photos"
    const val START_DATE = "startDate"
    const val END_DATE = "endDate"
    const val OWNER_ID = "ownerId"
    const val CONTRIBUTOR = "contributor"
    const val USER_ID = "userId"
}
