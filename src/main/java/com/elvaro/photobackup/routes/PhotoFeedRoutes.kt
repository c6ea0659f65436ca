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

fun Route.photoFeedRoutes() {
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

