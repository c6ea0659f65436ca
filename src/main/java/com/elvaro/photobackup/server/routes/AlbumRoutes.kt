package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.error.FieldError
import com.elvaro.photobackup.communication.model.AlbumAddPhotosRequest
import com.elvaro.photobackup.communication.model.AlbumAddResponse
import com.elvaro.photobackup.communication.model.AlbumContributorPage
import com.elvaro.photobackup.communication.model.AlbumCreateRequest
import com.elvaro.photobackup.communication.model.AlbumUpdateRequest
import com.elvaro.photobackup.server.db.AlbumRepository
import com.elvaro.photobackup.server.db.AlbumUpdateOutcome
import com.elvaro.photobackup.server.db.LibraryGenerationRepository
import com.elvaro.photobackup.server.db.PhotoFeedRepository
import com.elvaro.photobackup.server.model.badRequest
import com.elvaro.photobackup.server.model.notFound
import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.model.shuttingDown
import com.elvaro.photobackup.server.model.unprocessable
import com.elvaro.photobackup.server.service.AlbumCreateOutcome
import com.elvaro.photobackup.server.service.AlbumPhotoAddOutcome
import com.elvaro.photobackup.server.service.AlbumService
import com.elvaro.photobackup.server.service.IdempotencyLedger
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.ShutdownManager
import com.elvaro.photobackup.server.service.ledgerJson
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
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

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
        call.respond(albumRepository.listAlbums(call.callerProfileId()))
    }

    post("/albums") {
        val req = call.receive<AlbumCreateRequest>()
        val cleanName = req.name.trim()
        if (cleanName.isEmpty()) {
            call.unprocessable(
                type = "invalid-album-name",
                title = "An album needs a name.",
                errors = listOf(FieldError(pointer = "/name", type = "blank")),
            )
            return@post
        }

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@post
        }
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            val mutation = {
                when (val outcome = albumService.createAlbum(req.ownerId, cleanName)) {
                    is AlbumCreateOutcome.Created -> {
                        call.response.headers.append("Location", "/api/v2/albums/${outcome.album.id}")
                        MutationResponse(HttpStatusCode.Created, ledgerJson.encodeToJsonElement(outcome.album))
                    }

                    AlbumCreateOutcome.ProfileNotFound -> MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(
                            HttpStatusCode.NotFound,
                            "profile-not-found",
                            "Profile ${req.ownerId} does not exist",
                        ),
                    )
                }
            }
            if (key == null) {
                // Without a key every retry runs the mutation again.
                val result = mutation()
                IdempotencyLedger.respondWith(
                    call,
                    result.status,
                    ledgerJson.encodeToString(JsonElement.serializer(), result.payload),
                )
            } else {
                val stored = IdempotencyLedger.onceInternal(key, mutation)
                IdempotencyLedger.respondWith(call, stored.first, stored.second)
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    get("/albums/{albumId}") {
        val albumId = call.pathAlbumId()
            ?: return@get call.badRequest("Missing or invalid 'albumId' path parameter")

        val album = albumRepository.getAlbum(albumId, call.callerProfileId())
            ?: return@get call.notFound("album-not-found", "Album $albumId not found")

        // The body depends on the calling profile.
        call.response.header("Vary", "Profile-Id")
        call.respond(HttpStatusCode.OK, album)
    }

    get("/albums/{albumId}/contributors") {
        val albumId = call.pathAlbumId()
            ?: return@get call.badRequest("Missing or invalid 'albumId' path parameter")

        if (albumRepository.getAlbumName(albumId) == null) {
            return@get call.notFound("album-not-found", "Album $albumId not found")
        }

        call.respond(HttpStatusCode.OK, AlbumContributorPage(albumRepository.getAlbumContributors(albumId)))
    }

    patch("/albums/{albumId}") {
        val albumId = call.pathAlbumId()
            ?: return@patch call.badRequest("Missing or invalid 'albumId' path parameter")
        val operatorId = call.callerProfileId()
        val req = call.receive<AlbumUpdateRequest>()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@patch
        }
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            val mutation = {
                when (val outcome = albumService.updateAlbum(albumId, req.name, req.coverPhotoId, operatorId)) {
                    is AlbumUpdateOutcome.Updated ->
                        MutationResponse(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(outcome.album))

                    AlbumUpdateOutcome.NotFound -> MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $albumId not found"),
                    )

                    is AlbumUpdateOutcome.Rejected -> MutationResponse(
                        HttpStatusCode.UnprocessableEntity,
                        call.problemJson(
                            HttpStatusCode.UnprocessableEntity,
                            outcome.type,
                            outcome.reason,
                            errors = listOf(
                                FieldError(pointer = outcome.field, type = outcome.type, message = outcome.reason),
                            ),
                        ),
                    )
                }
            }
            if (key == null) {
                // Without a key every retry runs the mutation again.
                val result = mutation()
                IdempotencyLedger.respondWith(
                    call,
                    result.status,
                    ledgerJson.encodeToString(JsonElement.serializer(), result.payload),
                )
            } else {
                val stored = IdempotencyLedger.onceInternal(key, mutation)
                IdempotencyLedger.respondWith(call, stored.first, stored.second)
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    delete("/albums/{albumId}") {
        val albumId = call.pathAlbumId()
            ?: return@delete call.badRequest("Missing or invalid 'albumId' path parameter")
        val operatorId = call.callerProfileId()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@delete
        }
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            val mutation = {
                if (albumService.deleteAlbum(albumId, operatorId)) {
                    MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
                } else {
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $albumId not found"),
                    )
                }
            }
            if (key == null) {
                // Without a key every retry runs the mutation again.
                val result = mutation()
                IdempotencyLedger.respondWith(
                    call,
                    result.status,
                    ledgerJson.encodeToString(JsonElement.serializer(), result.payload),
                )
            } else {
                val stored = IdempotencyLedger.onceInternal(key, mutation)
                IdempotencyLedger.respondWith(call, stored.first, stored.second)
            }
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
            val sortOrder = call.sortOrderOrNull().getOrElse { e -> return@get call.rejectSort(e.message.orEmpty()) }
            // The feed depends on the calling profile.
            call.response.header("Vary", "Profile-Id")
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
        val req = call.receive<AlbumAddPhotosRequest>()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@post
        }
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            val mutation = {
                when (val added = albumService.addPhotosToAlbum(albumId, req.photoIds, operatorId)) {
                    null -> MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $albumId not found"),
                    )

                    else -> MutationResponse(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(AlbumAddResponse(added)))
                }
            }
            if (key == null) {
                // Without a key every retry runs the mutation again.
                val result = mutation()
                IdempotencyLedger.respondWith(
                    call,
                    result.status,
                    ledgerJson.encodeToString(JsonElement.serializer(), result.payload),
                )
            } else {
                val stored = IdempotencyLedger.onceInternal(key, mutation)
                IdempotencyLedger.respondWith(call, stored.first, stored.second)
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    put("/albums/{albumId}/photos/{photoId}") {
        val albumId = call.pathAlbumId()
        val photoId = call.pathPhotoId()
        if (albumId == null || photoId == null) {
            return@put call.badRequest("Missing or invalid 'albumId' or 'photoId' path parameter")
        }
        val operatorId = call.callerProfileId()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@put
        }
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            val mutation = {
                when (albumService.addPhotoToAlbum(albumId, photoId, operatorId)) {
                    AlbumPhotoAddOutcome.Success ->
                        MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))

                    AlbumPhotoAddOutcome.AlbumNotFound -> MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $albumId not found"),
                    )

                    AlbumPhotoAddOutcome.PhotoNotFound -> MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "photo-not-found", "Photo $photoId not found"),
                    )
                }
            }
            if (key == null) {
                // Without a key every retry runs the mutation again.
                val result = mutation()
                IdempotencyLedger.respondWith(
                    call,
                    result.status,
                    ledgerJson.encodeToString(JsonElement.serializer(), result.payload),
                )
            } else {
                val stored = IdempotencyLedger.onceInternal(key, mutation)
                IdempotencyLedger.respondWith(call, stored.first, stored.second)
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    delete("/albums/{albumId}/photos/{photoId}") {
        val albumId = call.pathAlbumId()
        val photoId = call.pathPhotoId()
        if (albumId == null || photoId == null) {
            return@delete call.badRequest("Missing or invalid 'albumId' or 'photoId' path parameter")
        }
        val operatorId = call.callerProfileId()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@delete
        }
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            val mutation = {
                if (albumService.removePhotoFromAlbum(albumId, photoId, operatorId)) {
                    MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
                } else {
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $albumId not found"),
                    )
                }
            }
            if (key == null) {
                // Without a key every retry runs the mutation again.
                val result = mutation()
                IdempotencyLedger.respondWith(
                    call,
                    result.status,
                    ledgerJson.encodeToString(JsonElement.serializer(), result.payload),
                )
            } else {
                val stored = IdempotencyLedger.onceInternal(key, mutation)
                IdempotencyLedger.respondWith(call, stored.first, stored.second)
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }
}
