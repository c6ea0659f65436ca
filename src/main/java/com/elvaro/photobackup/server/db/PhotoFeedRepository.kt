/*
 * Declares feed queries: filtered pages of photos, their count, id lists, and the years, months
 * and days one user has; one FeedFilter drives the first three.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.PhotoDto

interface PhotoFeedRepository {
    /**
     * All criteria are nullable and default to null; year is an Int, but month and day are
     * strings.
     */
    data class FeedFilter(
        val userId: Int? = null,
        val contributor: Int? = null,
        val year: Int? = null,
        val month: String? = null,
        val day: String? = null,
        val tag: String? = null,
        val mediaType: String? = null,
        val albumId: Int? = null,
        val startDate: String? = null,
        val endDate: String? = null,
        val viewer: Int? = null,
    )

    fun getPhotos(filter: FeedFilter, limit: Int, cursor: String? = null, sortOrderVal: String = "DESC"): Pair<List<PhotoDto>, String?>

    fun getPhotosCount(filter: FeedFilter): Long

    fun getYears(userIdVal: Int): List<Int>

    fun getMonths(userIdVal: Int, year: Int): List<String>

    fun getDays(userIdVal: Int, year: Int, month: String): List<String>

    fun projectIds(filter: FeedFilter, sortOrderVal: String = "DESC"): List<Int>
}
