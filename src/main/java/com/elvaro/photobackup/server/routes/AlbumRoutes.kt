/*
 * Mounts the album HTTP endpoints on a Ktor route. Reads go straight to the album repository, or
 * to the feed helpers for the photo list. Writes are wrapped as mutation objects and handed to
 * respondOnce. Each write validates its input first, then registers with ShutdownManager through
 * startWrite, and calls endWrite in a finally block, so every registered write is released exactly
 * once. Responses whose body depends on the caller set a Vary header on Profile-Id.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.error.FieldError
import com.elvaro.photobackup.communication.model.AlbumAddPhotosRequest
import com.elvaro.photobackup.communication.model.AlbumContributorPage
import com.elvaro.photobackup.communication.model.AlbumCreateRequest
import com.elvaro.photobackup.communication.model.AlbumUpdateRequest
import com.elvaro.photobackup.server.db.AlbumRepository
import com.elvaro.photobackup.server.db.LibraryGenerationRepository
import com.elvaro.photobackup.server.db.PhotoFeedRepository
import com.elvaro.photobackup.server.model.badRequest
import com.elvaro.photobackup.server.model.notFound
import com.elvaro.photobackup.server.model.shuttingDown
import com.elvaro.photobackup.server.model.unprocessable
import com.elvaro.photobackup.server.service.AlbumService
import com.elvaro.photobackup.server.service.IdempotencyLedger
import com.elvaro.photobackup.server.service.ShutdownManager
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put

/**
 * Album routes: listing, create, read, update and delete, contributors, and
 * photo membership.
 *
 * Every write refuses to start while the server is shutting down and honours
 * `Idempotency-Key`: with a key the mutation runs through
 * [IdempotencyLedger.onceInternal] and a repeated key answers with the stored
 * response; without one the mutation simply runs again.
 */
fun Route.albumRoutes(
    albumRepository: AlbumRepository,
    albumService: AlbumService,
    // `null` for either of these leaves `GET /albums/{albumId}/photos` unmounted.
    photoFeedRepository: PhotoFeedRepository? = null,
    libraryGenerationRepository: LibraryGenerationRepository? = null,
) {
    get("/albums") {
        // Listing logic lives in listAlbums; this route only supplies the repository.
        listAlbums(albumRepository)
    }

    post("/albums") {
        val req = call.receive<AlbumCreateRequest>()
        // Trimming turns a spaces-only name such as "   " into an empty string, which is rejected
        // below, while "  Trip  " is passed on as "Trip".
        val cleanName = req.name.trim()
        if (cleanName.isEmpty()) {
            // The 422 points at the JSON path /name with code blank so a client can flag the
            // field. This check runs before startWrite, so a rejected name never registers a
            // write.
            call.unprocessable(
                type = "invalid-album-name",
                detail = "An album needs a name.",
                errors = listOf(FieldError(field = "/name", code = "blank")),
            )
            return@post
        }

        // A false result means shutdown has begun. The request is refused without running the
        // mutation and without endWrite, because nothing was registered.
        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@post
        }
        // The mutation receives the trimmed name alongside the raw request.
        try {
            // Without a key every retry runs the mutation again.
            call.respondOnce(CreateAlbumMutation(albumService, req, cleanName, this))
        } finally {
            // Runs even when the mutation or the response throws; without it the startWrite above
            // would go unmatched.
            ShutdownManager.endWrite()
        }
    }

    get("/albums/{albumId}") {
        val albumId = call.pathAlbumId()
            ?: return@get call.badRequest("Missing or invalid 'albumId' path parameter")

        // The lookup is scoped to the caller's profile id, and a null result answers 404 the same
        // way as an unknown id.
        val album = albumRepository.getAlbum(albumId, call.callerProfileId())
            ?: return@get call.notFound("album-not-found", "Album $albumId not found")

        // The body depends on the calling profile.
        call.response.header("Vary", "Profile-Id")
        call.respond(HttpStatusCode.OK, album)
    }

    get("/albums/{albumId}/contributors") {
        val albumId = call.pathAlbumId()
            ?: return@get call.badRequest("Missing or invalid 'albumId' path parameter")

        // Existence is checked through getAlbumName so that an unknown album yields 404 rather
        // than an empty contributor page.
        if (albumRepository.getAlbumName(albumId) == null) {
            return@get call.notFound("album-not-found", "Album $albumId not found")
        }

        // The contributor list is wrapped in AlbumContributorPage to form the response body.
        call.respond(HttpStatusCode.OK, AlbumContributorPage(albumRepository.getAlbumContributors(albumId)))
    }

    patch("/albums/{albumId}") {
        val albumId = call.pathAlbumId()
            ?: return@patch call.badRequest("Missing or invalid 'albumId' path parameter")
        val operatorId = call.callerProfileId()
        // The body is read before startWrite, so a body that fails to deserialize ends the request
        // before any write is registered and needs no endWrite.
        val req = call.receive<AlbumUpdateRequest>()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@patch
        }
        try {
            // Without a key every retry runs the mutation again.
            call.respondOnce(UpdateAlbumMutation(albumService, albumId, req, operatorId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }

    delete("/albums/{albumId}") {
        val albumId = call.pathAlbumId()
            ?: return@delete call.badRequest("Missing or invalid 'albumId' path parameter")
        // Delete takes no body, only the path id and the calling profile.
        val operatorId = call.callerProfileId()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@delete
        }
        try {
            // Without a key every retry runs the mutation again.
            call.respondOnce(DeleteAlbumMutation(albumService, albumId, operatorId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }

    if (photoFeedRepository != null && libraryGenerationRepository != null) {
        get("/albums/{albumId}/photos") {
            val albumId = call.pathAlbumId()
                ?: return@get call.badRequest("Missing or invalid 'albumId' path parameter")
            // An unknown album 404s before any filtering.
            if (albumRepository.getAlbumName(albumId) == null) {
                return@get call.notFound("album-not-found", "Album $albumId not found")
            }
            // sortOrderOrNull yields a Result; a failure is answered through rejectSort with the
            // exception's message, and orEmpty covers an exception that has none. This runs only
            // after the album is known to exist.
            val sortOrder = call.sortOrderOrNull().getOrElse { e -> return@get call.rejectSort(e.message.orEmpty()) }
            // The feed depends on the calling profile.
            call.response.header("Vary", "Profile-Id")
            // The filter carries both the caller's profile and this album id into respondFeed.
            val filter = call.feedFilter(
                profileId = call.callerProfileId(),
                albumId = albumId,
            )
            call.respondFeed(filter, sortOrder, photoFeedRepository, libraryGenerationRepository)
        }
    }

    post("/albums/{albumId}/photos") {
        val albumId = call.pathAlbumId()
            ?: return@post call.badRequest("Missing or invalid 'albumId' path parameter")
        val operatorId = call.callerProfileId()
        // Unlike the PUT below, which adds one photo named in the path, this route takes its
        // photos from the request body.
        val req = call.receive<AlbumAddPhotosRequest>()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@post
        }
        try {
            // Without a key every retry runs the mutation again.
            call.respondOnce(AlbumAddPhotosMutation(albumService, albumId, req, operatorId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }

    put("/albums/{albumId}/photos/{photoId}") {
        val albumId = call.pathAlbumId()
        val photoId = call.pathPhotoId()
        // Both ids are parsed before either is checked, so one 400 message covers a bad albumId, a
        // bad photoId or both.
        if (albumId == null || photoId == null) {
            return@put call.badRequest("Missing or invalid 'albumId' or 'photoId' path parameter")
        }
        val operatorId = call.callerProfileId()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@put
        }
        try {
            // Without a key every retry runs the mutation again.
            call.respondOnce(AlbumPhotoAddMutation(albumService, albumId, photoId, operatorId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }

    delete("/albums/{albumId}/photos/{photoId}") {
        val albumId = call.pathAlbumId()
        val photoId = call.pathPhotoId()
        // As with PUT, either id failing to parse gives the same combined 400.
        if (albumId == null || photoId == null) {
            return@delete call.badRequest("Missing or invalid 'albumId' or 'photoId' path parameter")
        }
        val operatorId = call.callerProfileId()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@delete
        }
        try {
            // Without a key every retry runs the mutation again.
            call.respondOnce(RemovePhotoMutation(albumService, albumId, photoId, operatorId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }
}
