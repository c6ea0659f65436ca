/*
 * Registers the TV viewer's HTTP routes: a static shell under /tv, a JSON API under /tv/api, and
 * image and video endpoints under /tv/media. The album and shuffle handlers clamp query parameters
 * against the constants below and pass them to DbManager queries, and the album handler turns an
 * offset cursor into PageInfo. The media handlers resolve a photo id through
 * DbManager.tvAlbumMediaFile and build paths under rootDir/storage from the record's owner id,
 * hash and relative path. They then either send the original file or hand off to
 * respondCachedRender, and each handler returns early once it has sent a 400 or 404.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.PageInfo
import com.elvaro.photobackup.model.TvAlbumPageDto
import com.elvaro.photobackup.model.badRequest
import com.elvaro.photobackup.model.notFound
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.http.content.staticResources
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.io.File

/**
 * Read-only TV viewer API: the album list, an album's paged media (offset
 * cursor), a single random shuffle batch, and rendered thumbnail / screen
 * images for the viewer.
 *
 * No authentication is installed on these routes; media is only looked up
 * through the TV album queries.
 */

private const val IMMUTABLE_CACHE_CONTROL = "public, max-age=31536000, immutable"

/**
 * Default and maximum page size for album media. A request's limit is clamped to
 * 1..TV_MAX_PAGE_LIMIT.
 */
private const val TV_PAGE_LIMIT = 300

private const val TV_MAX_PAGE_LIMIT = 1_000

/**
 * Default and maximum batch size for /shuffle, clamped the same way.
 */
private const val TV_SHUFFLE_LIMIT = 200

private const val TV_MAX_SHUFFLE_LIMIT = 1_000

/**
 * Sends a 400 and returns null when pathPhotoId yields nothing, so callers must stop with ?:
 * return@get and not respond a second time.
 */
private suspend fun ApplicationCall.tvPhotoIdOrBadRequest(): Int? {
    val photoId = pathPhotoId()
    if (photoId == null) badRequest("Missing or invalid 'photoId' path parameter")
    return photoId
}

fun Route.tvRoutes(rootDir: File) {
    // Static viewer shell; the bare prefix redirects to the trailing-slash form.
    staticResources("/tv", "tv", index = "index.html")
    get("/tv") { call.respondRedirect("/tv/", permanent = false) }

    route("/tv/api") {
        // No auth middleware is installed on this subtree.
        get("/albums") {
            call.response.status(HttpStatusCode.OK)
            call.respond(DbManager.tvAlbums())
        }

        get("/shuffle") {
            // A missing or non-numeric limit falls back to 200, and the result is clamped:
            // limit=5000 becomes 1000 and limit=0 becomes 1.
            val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: TV_SHUFFLE_LIMIT)
                .coerceIn(1, TV_MAX_SHUFFLE_LIMIT)
            call.response.status(HttpStatusCode.OK)
            call.respond(DbManager.tvShuffle(limit))
        }

        get("/albums/{albumId}") {
            val albumIdVal = call.pathAlbumId()
                ?: return@get call.badRequest("Missing or invalid 'albumId' path parameter")
            val album = DbManager.tvAlbum(albumIdVal)
                ?: return@get call.notFound("album-not-found", "Album $albumIdVal not found")

            val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: TV_PAGE_LIMIT)
                .coerceIn(1, TV_MAX_PAGE_LIMIT)
            // The cursor is the count of items already returned, and negative values become 0.
            val consumed = (cursorParam(call)?.toIntOrNull() ?: 0).coerceAtLeast(0)
            val page = DbManager.tvAlbumMedia(albumIdVal, limit, consumed)
            // Paging compares against the album's itemCount. With consumed=300, a page of 300 and
            // itemCount=650, hasMore is true and nextCursor is "600". The next call gets 50 items,
            // 650 is not below 650, so hasMore is false and nextCursor is null.
            val hasMore = consumed + page.size < album.itemCount

            call.response.status(HttpStatusCode.OK)
            call.respond(
                TvAlbumPageDto(
                    album = album,
                    items = page,
                    page = PageInfo(
                        limit = limit,
                        hasMore = hasMore,
                        nextCursor = if (hasMore) (consumed + page.size).toString() else null,
                        totalItems = album.itemCount
                    )
                )
            )
        }
    }

    route("/tv/media") {
        // Grid tile thumbnail, looked up only among TV album media.
        get("/{photoId}/thumbnail") {
            val photoId = call.tvPhotoIdOrBadRequest() ?: return@get
            val record = DbManager.tvAlbumMediaFile(photoId)
                ?: return@get call.notFound("photo-not-found", "Not in any album")
            // The thumbnail name comes from owner id and sha256, not photo id, so identical
            // content from one owner maps to a single rendered file.
            val thumbFile = File(
                rootDir,
                "storage/.thumbnails/${record.ownerId}/${record.sha256}_thumb.jpg"
            )
            val original = File(rootDir, "storage/${record.ownerId}/${record.relativePath}")
            // size = null is passed for thumbnails, while the screen route passes SCREEN_BOUNDARY.
            respondCachedRender(call, thumbFile, original, size = null)
        }

        // 1920px still for fullscreen display; videos pass the original file through.
        get("/{photoId}/screen") {
            val photoId = call.tvPhotoIdOrBadRequest() ?: return@get
            val record = DbManager.tvAlbumMediaFile(photoId)
                ?: return@get call.notFound("photo-not-found", "Not in any album")
            val original = File(rootDir, "storage/${record.ownerId}/${record.relativePath}")
            if (record.isVideo) {
                // Checked before respondFile so a missing file or a directory at that path gives a
                // 404.
                if (!original.exists() || !original.isFile) {
                    return@get call.notFound("photo-not-found", "Media not found on disk")
                }
                // Immutable caching for the original video file.
                call.response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
                call.respondFile(original)
            } else {
                // The screen render path is keyed like the thumbnail but lives under
                // storage/.screen.
                val screenFile = File(
                    rootDir,
                    "storage/.screen/${record.ownerId}/${record.sha256}_screen.jpg"
                )
                respondCachedRender(
                    call = call,
                    renderedFile = screenFile,
                    original = original,
                    size = SCREEN_BOUNDARY
                )
            }
        }
    }
}
