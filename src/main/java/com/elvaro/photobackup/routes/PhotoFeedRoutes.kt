package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.CalendarDto
import com.elvaro.photobackup.model.CalendarMonth
import com.elvaro.photobackup.model.CalendarYear
import com.elvaro.photobackup.model.PageInfo
import com.elvaro.photobackup.model.PhotoIdPage
import com.elvaro.photobackup.model.PhotoIndexDto
import com.elvaro.photobackup.model.PhotoPage
import com.elvaro.photobackup.model.badRequest
import com.elvaro.photobackup.model.notFound

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("PhotoFeedRoutes")

/**
 * Reads the feed's date, tag, media type and contributor filters from the query.
 * `sortOrder` is passed in, already validated by the caller.
 */
private fun feedFilters(call: ApplicationCall, sortOrder: String) = FeedFilters(
    year = call.request.queryParameters["year"]?.toIntOrNull(),
    month = call.request.queryParameters["month"],
    day = call.request.queryParameters["day"],
    tag = call.request.queryParameters["tag"],
    mediaType = call.request.queryParameters["mediaType"],
    startDate = call.request.queryParameters["startDate"],
    endDate = call.request.queryParameters["endDate"],
    contributor = call.request.queryParameters["contributor"]?.trim()?.toIntOrNull(),
    sortOrder = sortOrder,
)

fun Route.photoFeedRoutes() {
    /**
     * The owner's photo feed, keyset-paginated and narrowed by [feedFilters].
     */
    get("/users/{userId}/photos") {
        val userId = call.requirePathUser(allowAdmin = false) ?: return@get
        // An invalid sort order ends the request after the rejection; the feed is never queried.
        val sortOrder = sortOrderOrNull(call).getOrElse {
            rejectSort(call, it.message.orEmpty())
            return@get
        }
        // On the owner's feed the same id is both the owner that scopes the listing and the
        // viewer.
        respondFeed(call, userId, userId, null, feedFilters(call, sortOrder))
    }

    /**
     * The date rail: every year of the owner's library with its months and days.
     */
    get("/users/{userId}/photos/calendar") {
        val userId = call.requirePathUser(allowAdmin = false) ?: return@get
        // Each year costs one months query, and each month one days query.
        val years = DbManager.getYears(userId).map { year ->
            CalendarYear(year, DbManager.getMonths(userId, year).map { CalendarMonth(it, DbManager.getDays(userId, year, it)) })
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(CalendarDto(years))
    }

    /**
     * Every photo id of the owner's library. [PhotoIndexDto.generation] rides
     * along so a client can tell when the set has changed since it was read.
     */
    get("/users/{userId}/photo-index") {
        val userId = call.requirePathUser(allowAdmin = false) ?: return@get

        // The generation is read before the ids. A change landing between the two reads then pairs
        // an older generation with the newer ids, so a client comparing generations later still
        // sees a change and rereads.
        val generation = DbManager.getLibraryGeneration(userId)
        val photoIds = DbManager.getPhotoIds(userId)

        call.response.status(HttpStatusCode.OK)
        call.respond(PhotoIndexDto(generation, photoIds))
    }

    /**
     * A single photo by id, as seen by the calling profile.
     */
    get("/photos/{photoId}") {
        val photoId = call.pathPhotoId()
            ?: return@get call.badRequest("Missing or invalid 'photoId' path parameter")

        // A null result covers both an unknown id and a trashed photo, so both answer the same
        // 404.
        val photo = DbManager.getPhotoById(photoId, callerProfileId(call))
            ?: return@get notFound(call, "photo-not-found", "Photo $photoId not found, or it has been trashed")

        // The representation depends on the calling profile, so caches must key on it.
        call.response.header(HttpHeaders.Vary, "Profile-Id")

        call.response.status(HttpStatusCode.OK)
        call.respond(photo)
    }

    albumFeedRoutes()
}

/**
 * The photos of an album, in the same page shape as every other feed.
 */
private fun Route.albumFeedRoutes() {
    get("/albums/{albumId}/photos") {
        val albumId = call.pathAlbumId()
            ?: return@get call.badRequest("Missing or invalid 'albumId' path parameter")

        // The album is checked before the sort order, so a missing album answers 404 even when the
        // sort is also invalid, and an empty album is not mistaken for a missing one.
        if (DbManager.getAlbumName(albumId) == null) {
            return@get notFound(call, "album-not-found", "Album $albumId not found")
        }

        val sortOrder = sortOrderOrNull(call).getOrElse {
            rejectSort(call, it.message.orEmpty())
            return@get
        }

        // The page depends on the calling profile, so caches must key on it.
        call.response.header(HttpHeaders.Vary, "Profile-Id")

        // Album pages are not scoped to an owner: profileId stays null and the caller's profile is
        // passed only as the viewer, so visibility follows the caller.
        respondFeed(call, null, callerProfileId(call), albumId, feedFilters(call, sortOrder))
    }
}

/**
 * Responds with one page of a feed, or with the full matching id set when the
 * caller asks for an id projection. The library generation is only known when
 * an owner is given; otherwise it is 0.
 */
private suspend fun respondFeed(
    call: ApplicationCall,
    profileId: Int?,
    ownerId: Int?,
    albumId: Int?,
    filters: FeedFilters,
) {
    // The album feed passes no owner, so its pages always carry generation 0; only the owner's
    // feed reports a real library generation.
    val generation = profileId?.let { DbManager.getLibraryGeneration(it) } ?: 0L

    // Id-only projection: the whole matching id set instead of a page of cards.
    if (wantsIdProjection(call)) {
        // The projection takes no limit or cursor, so it returns every matching id in one
        // response, ordered by the same sort as the paged feed.
        val photoIds = DbManager.projectIds(
            profileId = profileId,
            yearFilter = filters.year,
            monthFilter = filters.month,
            dayFilter = filters.day,
            tagFilter = filters.tag,
            mediaTypeFilter = filters.mediaType,
            albumId = albumId,
            startDate = filters.startDate,
            endDate = filters.endDate,
            contributorProfileId = filters.contributor,
            viewerProfileId = ownerId,
            sortOrder = filters.sortOrder,
        )
        call.response.status(HttpStatusCode.OK)
        // The projection is the whole set, so limit and total are its size and
        // there is never a next page.
        call.respond(
            PhotoIdPage(
                photoIds = photoIds,
                pageInfo = PageInfo(
                    limit = photoIds.size,
                    hasMore = false,
                    total = photoIds.size.toLong(),
                ),
                libraryGeneration = generation,
            )
        )
        // Returning here keeps the paged listing and count from running for an id projection.
        return
    }

    // The requested limit is echoed back in pageInfo, so the page may hold fewer photos than limit
    // when it is the last one.
    val limit = call.limitParam()
    // A null nextCursor means this page reached the end, which is what hasMore reports below.
    val (photos, nextCursor) = DbManager.getPhotos(
        profileId = profileId,
        yearFilter = filters.year,
        monthFilter = filters.month,
        dayFilter = filters.day,
        tagFilter = filters.tag,
        mediaTypeFilter = filters.mediaType,
        albumId = albumId,
        limit = limit,
        cursor = cursorParam(call),
        startDate = filters.startDate,
        endDate = filters.endDate,
        sortOrder = filters.sortOrder,
        contributorProfileId = filters.contributor,
        viewerProfileId = ownerId,
    )

    // The total is counted over the same filters as the listing above.
    val total = DbManager.getPhotosCount(
        profileId = profileId,
        yearFilter = filters.year,
        monthFilter = filters.month,
        dayFilter = filters.day,
        tagFilter = filters.tag,
        mediaTypeFilter = filters.mediaType,
        albumId = albumId,
        startDate = filters.startDate,
        endDate = filters.endDate,
        contributorProfileId = filters.contributor,
        viewerProfileId = ownerId,
    )
    logger.debug("Feed: owner={} album={} returned {} of {}", profileId, albumId, photos.size, total)

    call.response.status(HttpStatusCode.OK)
    call.respond(
        PhotoPage(
            photos = photos,
            pageInfo = PageInfo(
                limit = limit,
                hasMore = nextCursor != null,
                nextCursor = nextCursor,
                total = total,
            ),
            libraryGeneration = generation,
        )
    )
}
