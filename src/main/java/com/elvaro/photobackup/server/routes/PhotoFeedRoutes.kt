package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.CalendarDto
import com.elvaro.photobackup.communication.model.CalendarMonth
import com.elvaro.photobackup.communication.model.CalendarYear
import com.elvaro.photobackup.communication.model.PageInfo
import com.elvaro.photobackup.communication.model.PhotoIdPage
import com.elvaro.photobackup.communication.model.PhotoIndexDto
import com.elvaro.photobackup.communication.model.PhotoPage
import com.elvaro.photobackup.server.db.LibraryGenerationRepository
import com.elvaro.photobackup.server.db.PhotoFeedRepository
import com.elvaro.photobackup.server.db.PhotoRepository
import com.elvaro.photobackup.server.db.UserRepository

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("PhotoFeedRoutes")

/**
 * Reads the feed's date, tag, media type and contributor filters from the query.
 * The calling profile is the viewer that tag names resolve against.
 */
fun ApplicationCall.feedFilter(profileId: Int?, albumId: Int? = null) = PhotoFeedRepository.FeedFilter(
    year = request.queryParameters["year"]?.toIntOrNull(),
    month = request.queryParameters["month"],
    day = request.queryParameters["day"],
    tag = request.queryParameters["tag"],
    mediaType = request.queryParameters["mediaType"],
    startDate = request.queryParameters["startDate"],
    endDate = request.queryParameters["endDate"],
    contributor = request.queryParameters["contributor"]?.trim()?.toIntOrNull(),
    albumId = albumId,
    viewer = profileId,
)

fun Route.photoFeedRoutes(
    photoFeedRepository: PhotoFeedRepository,
    libraryGenerationRepository: LibraryGenerationRepository,
    photoRepository: PhotoRepository,
    userRepository: UserRepository,
) {
    /**
     * The owner's photo feed, keyset-paginated and narrowed by [feedFilter].
     */
    get("/users/{userId}/photos") {
        val userId = call.requirePathUser(userRepository) ?: return@get
        // An invalid sort order ends the request after the rejection; the feed is never queried.
        val sortOrder = call.sortOrderOrNull().getOrElse {
            call.rejectSort(it.message.orEmpty())
            return@get
        }
        // On the owner's feed the same id is both the owner that scopes the listing and the
        // viewer.
        call.respondFeed(call.feedFilter(userId).copy(userId = userId), sortOrder, photoFeedRepository, libraryGenerationRepository)
    }

    /**
     * The date rail: every year of the owner's library with its months and days.
     */
    get("/users/{userId}/photos/calendar") {
        val userId = call.requirePathUser(userRepository) ?: return@get
        // Each year costs one months query, and each month one days query.
        val years = photoFeedRepository.getYears(userId).map { year ->
            CalendarYear(year, photoFeedRepository.getMonths(userId, year).map { CalendarMonth(it, photoFeedRepository.getDays(userId, year, it)) })
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(CalendarDto(years))
    }

    /**
     * Every photo id of the owner's library. [PhotoIndexDto.generation] rides
     * along so a client can tell when the set has changed since it was read.
     */
    get("/users/{userId}/photo-index") {
        val userId = call.requirePathUser(userRepository) ?: return@get

        // The generation is read before the ids. A change landing between the two reads then pairs
        // an older generation with the newer ids, so a client comparing generations later still
        // sees a change and rereads.
        val generation = libraryGenerationRepository.get(userId)
        val photoIds = photoRepository.getPhotoIds(userId)

        call.response.status(HttpStatusCode.OK)
        call.respond(PhotoIndexDto(generation, photoIds))
    }
}

/**
 * Responds with one page of a feed, or with the full matching id set when the
 * caller asks for an id projection. The library generation is only known when
 * an owner is given; otherwise it is 0.
 */
suspend fun ApplicationCall.respondFeed(
    filter: PhotoFeedRepository.FeedFilter,
    sortOrder: String,
    photoFeedRepository: PhotoFeedRepository,
    libraryGenerationRepository: LibraryGenerationRepository,
) {
    // The album feed passes no owner, so its pages always carry generation 0; only the owner's
    // feed reports a real library generation.
    val generation = filter.userId?.let { libraryGenerationRepository.get(it) } ?: 0L

    // Id-only projection: the whole matching id set instead of a page of cards.
    if (wantsIdProjection()) {
        // The projection takes no limit or cursor, so it returns every matching id in one
        // response, ordered by the same sort as the paged feed.
        val photoIds = photoFeedRepository.projectIds(filter, sortOrder)
        response.status(HttpStatusCode.OK)
        // The projection is the whole set, so limit and total are its size and
        // there is never a next page.
        respond(
            PhotoIdPage(
                items = photoIds,
                page = PageInfo(
                    limit = photoIds.size,
                    hasMore = false,
                    total = photoIds.size.toLong(),
                ),
                generation = generation,
            )
        )
        // Returning here keeps the paged listing and count from running for an id projection.
        return
    }

    // The requested limit is echoed back in pageInfo, so the page may hold fewer photos than limit
    // when it is the last one.
    val limit = limitParam()
    // A null nextCursor means this page reached the end, which is what hasMore reports below.
    val (photos, nextCursor) = photoFeedRepository.getPhotos(filter, limit, cursorParam(), sortOrder)

    // The total is counted over the same filters as the listing above.
    val total = photoFeedRepository.getPhotosCount(filter)
    logger.debug("Feed: owner={} album={} returned {} of {}", filter.userId, filter.albumId, photos.size, total)

    response.status(HttpStatusCode.OK)
    respond(
        PhotoPage(
            items = photos,
            page = PageInfo(
                limit = limit,
                hasMore = nextCursor != null,
                nextCursor = nextCursor,
                total = total,
            ),
            generation = generation,
        )
    )
}
