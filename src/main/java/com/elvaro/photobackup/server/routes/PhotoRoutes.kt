package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.error.FieldError
import com.elvaro.photobackup.communication.model.PhotoUpdateRequest
import com.elvaro.photobackup.server.db.PhotoRepository
import com.elvaro.photobackup.server.model.badRequest
import com.elvaro.photobackup.server.model.notFound
import com.elvaro.photobackup.server.model.shuttingDown
import com.elvaro.photobackup.server.model.unprocessable
import com.elvaro.photobackup.server.service.IdempotencyLedger
import com.elvaro.photobackup.server.service.MediaService
import com.elvaro.photobackup.server.service.PhotoUpdateOutcome
import com.elvaro.photobackup.server.service.ScreenCacheManager
import com.elvaro.photobackup.server.service.ShutdownManager
import com.elvaro.photobackup.server.service.TrashService
import com.elvaro.photobackup.server.service.isFilableCaptureTime
import com.elvaro.photobackup.server.util.ImageUtils
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.io.File

private val logger = LoggerFactory.getLogger("PhotoRoutes")

/**
 * `Cache-Control` for served media files: cacheable by anyone for one year and never revalidated.
 */
private const val IMMUTABLE_CACHE_CONTROL = "public, max-age=31536000, immutable"

/**
 * Serves a render of [source] at [boundary], generating the render first if it is not yet on disk
 * and recording it with [screenCacheManager].
 *
 * Only meant for images; video callers serve the source file themselves.
 */
suspend fun ApplicationCall.respondCachedRender(
    cached: File,
    source: File,
    boundary: Int,
    screenCacheManager: ScreenCacheManager
) {
    when {
        // A render is already on disk: only its access is recorded.
        cached.exists() && cached.isFile -> screenCacheManager.recordAccess(cached)

        // We have the source: render one now.
        source.exists() && source.isFile -> {
            withContext(Dispatchers.IO) {
                ImageUtils.generateThumbnail(source, cached, boundary)
            }
            if (cached.exists() && cached.isFile) {
                // Only a fresh render is recorded as a write.
                screenCacheManager.recordWrite(cached)
            }
        }

        // Neither the render nor the original is on disk.
        else -> {
            notFound("photo-not-found", "Media not found on disk")
            return
        }
    }

    if (!cached.exists() || !cached.isFile) {
        // The render did not produce a file.
        notFound("photo-not-found", "Media could not be rendered")
        return
    }

    response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
    respondFile(cached)
}

fun Route.photoRoutes(
    rootDir: File,
    photoRepository: PhotoRepository,
    trashService: TrashService,
    mediaService: MediaService,
    screenCacheManager: ScreenCacheManager
) {
    // Per-photo metadata. A nonexistent or trashed photo is answered 404.
    get("/photos/{photoId}") {
        val photoId = call.pathPhotoId() ?: run {
            call.badRequest("Missing or invalid 'photoId' path parameter")
            return@get
        }

        val photo = photoRepository.getPhotoById(photoId, call.callerProfileId())
        if (photo == null) {
            call.notFound(
                "photo-not-found",
                "Photo $photoId not found, or it has been trashed",
            )
            return@get
        }

        // The response depends on the caller's Profile-Id.
        call.response.header(HttpHeaders.Vary, "Profile-Id")
        call.respond(HttpStatusCode.OK, photo)
    }

    /**
     * Changes a photo's capture time, its trashed flag, or both.
     *
     * Only the photo's owner may do this; the service answers [PhotoUpdateOutcome.Forbidden] for
     * anyone else. The response is recorded in [IdempotencyLedger] when an `Idempotency-Key` is sent.
     */
    patch("/photos/{photoId}") {
        val photoId = call.pathPhotoId() ?: run {
            call.badRequest("Missing or invalid 'photoId' path parameter")
            return@patch
        }
        val operatorId = call.callerProfileId()

        val req = call.receive<PhotoUpdateRequest>()
        if (req.captureTime == null && req.trashed == null) {
            call.unprocessable(
                "empty-update",
                "Send 'captureTime', 'trashed', or both.",
            )
            return@patch
        }

        // Reject capture times that media cannot be filed under.
        val requested = req.captureTime
        if (requested != null && !isFilableCaptureTime(requested)) {
            call.unprocessable(
                "invalid-capture-time",
                "'$requested' is not a date and time media can be filed under. Use YYYY-MM-DD or " +
                    "YYYY-MM-DDThh:mm:ssZ.",
                listOf(FieldError("/captureTime", "invalid")),
            )
            return@patch
        }

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@patch
        }
        try {
            call.respondOnce(PhotoUpdateMutation(mediaService, photoId, req, rootDir, operatorId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }

    // Moves a single photo to the trash through TrashService.trashPhoto. Owner-only, enforced in the
    // service. The response is recorded in IdempotencyLedger when an `Idempotency-Key` is sent.
    delete("/photos/{photoId}") {
        val photoId = call.pathPhotoId() ?: run {
            call.badRequest("Missing or invalid 'photoId' path parameter")
            return@delete
        }
        val operatorId = call.callerProfileId()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@delete
        }
        try {
            call.respondOnce(TrashPhotoMutation(trashService, photoId, operatorId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }

    // The original file as stored.
    get("/photos/{photoId}/content") {
        val photoId = call.pathPhotoId() ?: run {
            call.badRequest("Missing or invalid 'photoId' path parameter")
            return@get
        }

        val location = photoRepository.fileLocation(photoId)
        if (location == null) {
            call.notFound("photo-not-found", "Photo $photoId is not indexed")
            return@get
        }

        // `storage/{ownerId}/{relativePath}`, resolved from the row's own location.
        val rawFile = File(rootDir, "storage/${location.ownerId}/${location.relativePath}")
        if (!rawFile.exists() || !rawFile.isFile) {
            // Indexed but absent on disk.
            call.notFound(
                "photo-not-found",
                "Photo $photoId is indexed but missing from disk",
            )
            return@get
        }

        call.response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
        call.respondFile(rawFile)
    }

    // Screen-sized render of a photo; videos are served in original form.
    get("/photos/{photoId}/screen") {
        val photoId = call.pathPhotoId() ?: run {
            call.badRequest("Missing or invalid 'photoId' path parameter")
            return@get
        }

        val location = photoRepository.fileLocation(photoId)
        if (location == null) {
            call.notFound("photo-not-found", "Photo $photoId is not indexed")
            return@get
        }

        val sourceFile = File(rootDir, "storage/${location.ownerId}/${location.relativePath}")

        // Videos have no render; the original file is served instead.
        if (location.isVideo) {
            if (!sourceFile.exists() || !sourceFile.isFile) {
                call.notFound("photo-not-found", "Media not found on disk")
                return@get
            }
            call.response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
            call.respondFile(sourceFile)
            return@get
        }

        // Renders are stored per owner and named by content hash.
        val screenFile = File(
            rootDir,
            "storage/.screen/${location.ownerId}/${location.sha256}_screen.jpg"
        )

        call.respondCachedRender(
            cached = screenFile,
            source = sourceFile,
            boundary = SCREEN_BOUNDARY,
            screenCacheManager = screenCacheManager
        )
    }

    // Thumbnail of a photo, rendered from the original on first request.
    get("/photos/{photoId}/thumbnail") {
        val photoId = call.pathPhotoId() ?: run {
            call.badRequest("Missing or invalid 'photoId' path parameter")
            return@get
        }

        val location = photoRepository.fileLocation(photoId)
        if (location == null) {
            call.notFound("photo-not-found", "Photo $photoId is not indexed")
            return@get
        }

        val thumbFile = File(
            rootDir,
            "storage/.thumbnails/${location.ownerId}/${location.sha256}_thumb.jpg"
        )
        if (thumbFile.exists() && thumbFile.isFile) {
            call.response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
            call.respondFile(thumbFile)
            return@get
        }

        // No thumbnail yet: render one from the original if it is on disk.
        val rawFile = File(rootDir, "storage/${location.ownerId}/${location.relativePath}")
        if (rawFile.exists() && rawFile.isFile) {
            withContext(Dispatchers.IO) { createThumbnail(rawFile, thumbFile) }
            if (thumbFile.exists()) {
                call.response.header(HttpHeaders.CacheControl, IMMUTABLE_CACHE_CONTROL)
                call.respondFile(thumbFile)
                return@get
            }
        }

        call.notFound(
            "photo-not-found",
            "No thumbnail, and no original to render one from"
        )
    }
}

/**
 * Longer edge, in pixels, of the `/screen` render.
 */
const val SCREEN_BOUNDARY = 1920
