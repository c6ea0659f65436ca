/*
 * Serves the TV-facing web endpoints: a static single-page app under /tv, JSON album and shuffle
 * listings under /tv/api, and media bytes under /tv/media. Listings come from TvRepository. Photo
 * thumbnails and screen images go through respondCachedRender with the ScreenCacheManager, and
 * videos are sent straight from disk. Source files resolve to
 * rootDir/storage/ownerId/relativePath, and rendered copies are keyed by owner id and sha256.
 * Album paging uses an offset cursor that counts the items already returned.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.PageInfo
import com.elvaro.photobackup.communication.model.TvAlbumPageDto
import com.elvaro.photobackup.server.db.TvRepository
import com.elvaro.photobackup.server.model.badRequest
import com.elvaro.photobackup.server.model.notFound
import com.elvaro.photobackup.server.service.ScreenCacheManager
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
 * One-year immutable caching, sent only with video files.
 */
private const val IMMUTABLE_CACHE_CONTROL = "public, max-age=31536000, immutable"
/**
 * Defaults and upper caps for the limit query parameter. Absent or non-numeric values take the
 * default, and numeric values are clamped to 1..cap.
 */
private const val TV_PAGE_LIMIT = 300
private const val TV_MAX_PAGE_LIMIT = 1000
private const val TV_SHUFFLE_LIMIT = 200
private const val TV_MAX_SHUFFLE_LIMIT = 1000

// Returns the photo id from the path, or answers 400 and returns null.
private suspend fun ApplicationCall.tvPhotoIdOrBadRequest(): Int? {
    return pathPhotoId() ?: run {
        badRequest("Missing or invalid 'photoId' path parameter")
        null
    }
}

fun Route.tvRoutes(
    rootDir: File,
    tvRepository: TvRepository,
    screenCacheManager: ScreenCacheManager,
) {
    // Static SPA assets served from the "tv" resource folder.
    staticResources("/tv", "tv", index = "index.html")

    get("/tv") {
        // Sends the bare path to the trailing-slash form, where staticResources serves index.html.
        call.respondRedirect("/tv/", permanent = false)
    }

    route("/tv/api") {
        get("/albums") {
            call.respond(HttpStatusCode.OK, tvRepository.albumSummaries())
        }

        get("/shuffle") {
            // Example: limit=5000 becomes 1000, limit=0 becomes 1, and limit=abc becomes 200.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull()
                ?.coerceIn(1, TV_MAX_SHUFFLE_LIMIT)
                ?: TV_SHUFFLE_LIMIT
            call.respond(HttpStatusCode.OK, tvRepository.shuffledMedia(limit))
        }

        get("/albums/{albumId}") {
            val albumId = call.pathAlbumId() ?: run {
                call.badRequest("Missing or invalid 'albumId' path parameter")
                return@get
            }
            // The album is looked up before paging because its itemCount decides hasMore and
            // total.
            val album = tvRepository.albumSummary(albumId) ?: run {
                call.notFound("album-not-found", "Album $albumId not found")
                return@get
            }
            val limit = call.request.queryParameters["limit"]?.toIntOrNull()
                ?.coerceIn(1, TV_MAX_PAGE_LIMIT)
                ?: TV_PAGE_LIMIT
            // The cursor is an item offset. Negative values become 0, and a missing or unparseable
            // cursor starts from the beginning.
            val consumed = call.cursorParam()?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val items = tvRepository.albumMedia(albumId, limit, consumed)
            // Example: itemCount 650, limit 300, cursor 300 returns 300 items. 600 < 650, so
            // nextCursor is "600". The next call returns 50, and 650 is not < 650, so nextCursor
            // is null.
            val hasMore = consumed + items.size < album.itemCount
            val nextCursor = if (hasMore) (consumed + items.size).toString() else null
            call.respond(
                HttpStatusCode.OK,
                TvAlbumPageDto(
                    album = album,
                    items = items,
                    page = PageInfo(
                        limit = limit,
                        hasMore = hasMore,
                        nextCursor = nextCursor,
                        total = album.itemCount.toLong(),
                    ),
                )
            )
        }
    }

    route("/tv/media") {
        // Small JPEG thumbnail render.
        get("/{photoId}/thumbnail") {
            val photoId = call.tvPhotoIdOrBadRequest() ?: return@get
            // Only media that belong to some album are served. Anything else gets a 404.
            val media = tvRepository.albumMediaFile(photoId)
                ?: return@get call.notFound("photo-not-found", "Not in any album")
            val thumbFile = File(rootDir, "storage/.thumbnails/${media.ownerId}/${media.sha256}_thumb.jpg")
            val sourceFile = File(rootDir, "storage/${media.ownerId}/${media.relativePath}")
            // Passes the cached thumbnail path, its source file and 300 as the render size.
            call.respondCachedRender(thumbFile, sourceFile, 300, screenCacheManager)
        }

        // High-res JPEG for photos; the original file for videos.
        get("/{photoId}/screen") {
            val photoId = call.tvPhotoIdOrBadRequest() ?: return@get
            val media = tvRepository.albumMediaFile(photoId)
                ?: return@get call.notFound("photo-not-found", "Not in any album")
            val sourceFile = File(rootDir, "storage/${media.ownerId}/${media.relativePath}")
            if (media.isVideo) {
                // A missing or non-regular video file answers 404 before any header is set.
                if (!sourceFile.exists() || !sourceFile.isFile) {
                    return@get call.notFound("photo-not-found", "Media not found on disk")
                }
                // The header is set first so it goes out with the file response.
                call.response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
                call.respondFile(sourceFile)
            } else {
                // Photos are rendered to a screen-sized JPEG that is cached under .screen with the
                // SCREEN_BOUNDARY size.
                val screenFile = File(rootDir, "storage/.screen/${media.ownerId}/${media.sha256}_screen.jpg")
                call.respondCachedRender(screenFile, sourceFile, SCREEN_BOUNDARY, screenCacheManager)
            }
        }
    }
}
