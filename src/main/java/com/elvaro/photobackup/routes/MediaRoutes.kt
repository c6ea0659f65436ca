package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.badRequest
import com.elvaro.photobackup.model.notFound
import com.elvaro.photobackup.util.ImageUtils
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val IMMUTABLE_CACHE_CONTROL = "public, max-age=31536000, immutable"

/** Longest edge, in pixels, of the screen-tier render of a photo. */
const val SCREEN_BOUNDARY = 1920

/**
 * Display endpoints: the full-size original, a screen-tier render, and the small
 * thumbnail. The original is sent as-is; the other two are rendered on demand by
 * `ImageUtils.generateThumbnail` when their cached file is missing.
 */
fun Route.mediaRoutes(rootDir: File) {
    /** The original file, streamed as-is. */
    get("/photos/{photoId}/content") {
        val photoId = pathPhotoId(call) ?: return@get badRequest(call, "Missing or invalid 'photoId' path parameter")

        val photo = DbManager.photoFileLocation(photoId)
            ?: return@get notFound(call, "photo-not-found", "Photo $photoId is not indexed")

        val file = File(rootDir, "storage/${photo.ownerId}/${photo.relativePath}")
        if (!file.exists() || !file.isFile) return@get notFound(call, "photo-not-found", "Photo $photoId is indexed but missing from disk")

        call.response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
        call.respondFile(file)
    }

    /**
     * The screen-tier render ([SCREEN_BOUNDARY] px longest edge). Videos are
     * served from their stored file instead.
     */
    get("/photos/{photoId}/screen") {
        val photoId = pathPhotoId(call) ?: return@get badRequest(call, "Missing or invalid 'photoId' path parameter")

        val photo = DbManager.photoFileLocation(photoId)
            ?: return@get notFound(call, "photo-not-found", "Photo $photoId is not indexed")

        val source = File(rootDir, "storage/${photo.ownerId}/${photo.relativePath}")

        // Videos are not re-encoded: the stored file is served directly.
        if (photo.isVideo) {
            if (!source.exists() || !source.isFile) return@get notFound(call, "photo-not-found", "Media not found on disk")

            call.response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
            call.respondFile(source)
            return@get
        }

        val cachedRender = File(rootDir, "storage/.screen/${photo.ownerId}/${photo.sha256}_screen.jpg")
        call.respondCachedRender(cachedRender, source, SCREEN_BOUNDARY)
    }

    /** The small thumbnail, rendered with the default boundary of [ImageUtils.generateThumbnail]. */
    get("/photos/{photoId}/thumbnail") {
        val photoId = pathPhotoId(call) ?: return@get badRequest(call, "Missing or invalid 'photoId' path parameter")

        val photo = DbManager.photoFileLocation(photoId)
            ?: return@get notFound(call, "photo-not-found", "Photo $photoId is not indexed")

        val thumbnail = File(rootDir, "storage/.thumbnails/${photo.ownerId}/${photo.sha256}_thumb.jpg")
        if (thumbnail.exists() && thumbnail.isFile) {
            call.response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
            call.respondFile(thumbnail)
            return@get
        }

        // No thumbnail on disk: re-render it on demand from the original.
        val source = File(rootDir, "storage/${photo.ownerId}/${photo.relativePath}")
        if (source.exists() && source.isFile) {
            withContext(Dispatchers.IO) { ImageUtils.generateThumbnail(source, thumbnail) }
            if (thumbnail.exists()) {
                call.response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
                call.respondFile(thumbnail)
                return@get
            }
        }
        notFound(call, "photo-not-found", "No thumbnail, and no original to render one from")
    }
}

/**
 * Serve a generated render file, creating it from [source] on demand when it's
 * missing. A null [boundary] uses the default boundary of
 * [ImageUtils.generateThumbnail].
 */
suspend fun ApplicationCall.respondCachedRender(cached: File, source: File, boundary: Int?) {
    if (!cached.exists() || !cached.isFile) {
        if (!source.exists() || !source.isFile) return notFound(this, "photo-not-found", "Media not found on disk")

        withContext(Dispatchers.IO) {
            if (boundary == null) {
                ImageUtils.generateThumbnail(source, cached)
            } else {
                ImageUtils.generateThumbnail(source, cached, boundary)
            }
        }
    }
    if (!cached.exists() || !cached.isFile)
        return notFound(this, "photo-not-found", "Media could not be rendered")

    response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
    respondFile(cached)
}
