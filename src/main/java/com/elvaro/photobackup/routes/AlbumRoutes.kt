/*
 * Serves the album endpoints: listing, reading, creating, renaming or re-covering and deleting
 * albums, plus adding and removing their photos. Each handler checks path parameters and existence
 * through DbManager first, so bad input is answered before any write starts. Writes are wrapped in
 * ShutdownManager.startWrite/endWrite. Inside that window, a non-blank Idempotency-Key sends the
 * work through IdempotencyLedger.onceInternal and replies with the returned status and JSON text.
 * Without a key, the same work runs directly and most routes reply through
 * IdempotencyLedger.respondWith with a JSON-encoded MutationResponse.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.AlbumUpdateOutcome
import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.AlbumAddPhotosRequest
import com.elvaro.photobackup.model.AlbumAddResponse
import com.elvaro.photobackup.model.AlbumContributorPage
import com.elvaro.photobackup.model.AlbumCreateRequest
import com.elvaro.photobackup.model.AlbumDto
import com.elvaro.photobackup.model.AlbumUpdateRequest
import com.elvaro.photobackup.model.FieldError
import com.elvaro.photobackup.model.badRequest
import com.elvaro.photobackup.model.notFound
import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.model.shuttingDown
import com.elvaro.photobackup.model.unprocessable
import com.elvaro.photobackup.service.IdempotencyLedger
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ShutdownManager
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpHeaders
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
import kotlinx.serialization.serializer

/** Album CRUD and album-membership routes under `/api/v2/albums`. Mutating routes honour an `Idempotency-Key` header. */
fun Route.albumRoutes() {
    // List the albums visible to the calling profile.
    get("/albums") {
        // The list depends on the caller's profile id, so two profiles can get different album
        // lists from the same URL.
        call.respond(HttpStatusCode.OK, DbManager.getAlbums(call.callerProfileId()))
    }

    // Create an album (`201 Created` + `Location`), deduplicated by an `Idempotency-Key`.
    post("/albums") {
        // The body is parsed before any write slot is taken, so a malformed body never reaches
        // startWrite.
        val req = call.receive<AlbumCreateRequest>()
        // Trimming happens before the blank check, so "  Trip " is stored as "Trip" and "   "
        // becomes "" and gets a 422.
        val name = req.name.trim()
        if (name.isEmpty()) { call.unprocessable("invalid-album-name", "An album needs a name.", listOf(FieldError("/name", "blank"))); return@post }
        // The owner check comes before the idempotency ledger, so a keyed retry for a missing
        // profile returns 404 and is not answered from the ledger.
        if (!DbManager.userExists(req.ownerId)) { call.notFound("profile-not-found", "Profile ${req.ownerId} does not exist"); return@post }
        // The early return skips endWrite, which is right because no write was started; from here
        // on, the finally block pairs every successful startWrite with one endWrite, even when
        // createAlbum throws.
        if (!ShutdownManager.startWrite()) return@post call.shuttingDown()
        try {
            // A header that is present but blank is treated like no header at all.
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                // After the name and owner checks, a null here is treated as a bug; error()
                // throws, and the finally block still releases the write slot.
                val created = DbManager.createAlbum(req.ownerId, name)
                    ?: error("createAlbum returned null for a validated name and an existing profile")
                DbManager.logAction(req.ownerId, "CREATE_ALBUM", "Created album: $name")
                // The Location header uses the new id, e.g. id 12 gives "/api/v2/albums/12".
                call.response.headers.append(HttpHeaders.Location, "/api/v2/albums/${created.id}")
                val result = MutationResponse(HttpStatusCode.Created, ledgerJson.encodeToJsonElement(AlbumDto.serializer(), created))
                IdempotencyLedger.respondWith(call, result.status, ledgerJson.encodeToString(JsonElement.serializer(), result.payload))
            } else {
                // The block builds a MutationResponse, but cached is read as a pair of status and
                // JSON text, so the album is decoded again from text below.
                val cached = IdempotencyLedger.onceInternal(key) {
                    val album = DbManager.createAlbum(req.ownerId, name)
                        ?: error("createAlbum returned null for a validated name and an existing profile")
                    DbManager.logAction(req.ownerId, "CREATE_ALBUM", "Created album: $name")
                    call.response.headers.append(HttpHeaders.Location, "/api/v2/albums/${album.id}")
                    MutationResponse(HttpStatusCode.Created, ledgerJson.encodeToJsonElement(AlbumDto.serializer(), album))
                }
                // A replay skips the block, so its Location header is rebuilt from the stored album.
                if (cached.first == HttpStatusCode.Created && call.response.headers[HttpHeaders.Location] == null)
                    // The null check stops a second Location header when the block already ran on
                    // this call and appended one.
                    call.response.headers.append(HttpHeaders.Location, "/api/v2/albums/${ledgerJson.decodeFromString(AlbumDto.serializer(), cached.second).id}")
                IdempotencyLedger.respondWith(call, cached.first, cached.second)
            }
        } finally { ShutdownManager.endWrite() }
    }

    // Fetch one album, as seen by the calling profile.
    get("/albums/{albumId}") {
        // pathAlbumId returning null (missing or invalid) gives a 400 before any database access.
        val albumId = call.pathAlbumId() ?: return@get call.badRequest("Missing or invalid 'albumId' path parameter")
        val album = DbManager.getAlbum(albumId, call.callerProfileId())
        if (album == null) {
            call.notFound("album-not-found", "Album $albumId not found")
            return@get
        }
        // Vary is set because getAlbum takes the caller's profile id, so caches must not share one
        // response across profiles.
        call.response.header(HttpHeaders.Vary, "Profile-Id")
        call.response.status(HttpStatusCode.OK)
        call.respond(album)
    }

    // List an album's contributors. 404 only when the album does not exist.
    get("/albums/{albumId}/contributors") {
        val albumId = call.pathAlbumId() ?: return@get call.badRequest("Missing or invalid 'albumId' path parameter")
        // Existence is checked with getAlbumName, which takes no caller id, so contributors are
        // listed for any existing album whatever the caller's view of it.
        if (DbManager.getAlbumName(albumId) == null) {
            call.notFound("album-not-found", "Album $albumId not found")
            return@get
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(AlbumContributorPage(DbManager.getAlbumContributors(albumId)))
    }

    // Update an album's name and/or cover photo (PATCH).
    patch("/albums/{albumId}") {
        // Unlike creation, this route does not validate the body up front; updateAlbum reports
        // rejections as an outcome, and each outcome becomes a stored response.
        val albumId = call.pathAlbumId() ?: return@patch call.badRequest("Missing or invalid 'albumId' path parameter")
        val operatorId = call.callerProfileId()
        val req = call.receive<AlbumUpdateRequest>()
        // The body has already been received, so a parse failure never holds a write slot.
        if (!ShutdownManager.startWrite()) return@patch call.shuttingDown()
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                // Each of the three outcomes maps to its own status: Updated to 200, NotFound to
                // 404 and Rejected to 422, all with JSON bodies so they can pass through the
                // ledger.
                val result = when (val outcome = DbManager.updateAlbum(albumId, req.name, req.coverPhotoId)) {
                    is AlbumUpdateOutcome.Updated -> {
                        // With both flags set, the log text is like "Album 7 renamed to 'Beach',
                        // cover set to photo 42"; with neither flag, the list is empty and the
                        // entry reads "Album 7 " with a trailing space.
                        val changes = buildList {
                            if (outcome.renamed) add("renamed to '${outcome.album.name}'")
                            if (outcome.coverChanged) add("cover set to photo ${outcome.album.coverPhotoId}")
                        }.joinToString(", ")
                        DbManager.logAction(operatorId, "UPDATE_ALBUM", "Album ${outcome.album.id} $changes")

                        // The album is read again as the operator sees it; if that read returns
                        // null, the DTO carried by the outcome is used instead.
                        MutationResponse(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(AlbumDto.serializer(), DbManager.getAlbum(albumId, operatorId) ?: outcome.album))
                    }
                    // A 404 here comes from the update itself, since this route does not check
                    // whether the album exists before the write.
                    AlbumUpdateOutcome.NotFound -> MutationResponse(HttpStatusCode.NotFound, call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $albumId not found"))
                    is AlbumUpdateOutcome.Rejected -> MutationResponse(HttpStatusCode.UnprocessableEntity, call.problemJson(HttpStatusCode.UnprocessableEntity, outcome.type, outcome.reason, errors = listOf(FieldError(outcome.field, outcome.type, outcome.reason))))
                }
                IdempotencyLedger.respondWith(call, result.status, ledgerJson.encodeToString(JsonElement.serializer(), result.payload))
            } else {
                // This repeats the keyed-less branch above step by step; both copies must be kept
                // in sync when the outcome handling changes.
                val cached = IdempotencyLedger.onceInternal(key) {
                    when (val outcome = DbManager.updateAlbum(albumId, req.name, req.coverPhotoId)) {
                        is AlbumUpdateOutcome.Updated -> {
                            val changes = buildList {
                                if (outcome.renamed) add("renamed to '${outcome.album.name}'")
                                if (outcome.coverChanged) add("cover set to photo ${outcome.album.coverPhotoId}")
                            }.joinToString(", ")
                            DbManager.logAction(operatorId, "UPDATE_ALBUM", "Album ${outcome.album.id} $changes")

                            MutationResponse(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(AlbumDto.serializer(), DbManager.getAlbum(albumId, operatorId) ?: outcome.album))
                        }
                        AlbumUpdateOutcome.NotFound -> MutationResponse(HttpStatusCode.NotFound, call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $albumId not found"))
                        is AlbumUpdateOutcome.Rejected -> MutationResponse(HttpStatusCode.UnprocessableEntity, call.problemJson(HttpStatusCode.UnprocessableEntity, outcome.type, outcome.reason, errors = listOf(FieldError(outcome.field, outcome.type, outcome.reason))))
                    }
                }
                IdempotencyLedger.respondWith(call, cached.first, cached.second)
            }
        } finally { ShutdownManager.endWrite() }
    }

    // Delete an album. 404 when absent; 204 on success.
    delete("/albums/{albumId}") {
        val albumId = call.pathAlbumId() ?: return@delete call.badRequest("Missing or invalid 'albumId' path parameter")
        val operatorId = call.callerProfileId()
        if (!ShutdownManager.startWrite()) return@delete call.shuttingDown()
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                // deleteAlbum's Boolean picks the reply: true gives 204 and false gives a 404
                // problem body.
                val result = if (DbManager.deleteAlbum(albumId, operatorId)) {
                    // The 204 still carries an empty JSON object as payload, so respondWith and
                    // the ledger always receive a JSON value.
                    MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(serializer<Map<String, String>>(), emptyMap()))
                } else {
                    MutationResponse(HttpStatusCode.NotFound, call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $albumId not found"))
                }
                IdempotencyLedger.respondWith(call, result.status, ledgerJson.encodeToString(JsonElement.serializer(), result.payload))
            } else {
                val cached = IdempotencyLedger.onceInternal(key) {
                    if (DbManager.deleteAlbum(albumId, operatorId)) {
                        MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(serializer<Map<String, String>>(), emptyMap()))
                    } else {
                        MutationResponse(HttpStatusCode.NotFound, call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $albumId not found"))
                    }
                }
                IdempotencyLedger.respondWith(call, cached.first, cached.second)
            }
        } finally { ShutdownManager.endWrite() }
    }

    // Add photos to an album, by id (a batch). 200 [AlbumAddResponse]; 404 for an unknown album.
    post("/albums/{albumId}/photos") {
        val albumId = call.pathAlbumId() ?: return@post call.badRequest("Missing or invalid 'albumId' path parameter")
        val operatorId = call.callerProfileId()
        val req = call.receive<AlbumAddPhotosRequest>()
        // The album name is fetched before the write starts, both as the existence check and for
        // the log message, so an unknown album gets a 404 without taking a write slot.
        val name = DbManager.getAlbumName(albumId) ?: return@post call.notFound("album-not-found", "Album $albumId not found")
        if (!ShutdownManager.startWrite()) return@post call.shuttingDown()
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                // The response carries the count that addPhotosToAlbum returns, not the number of
                // ids in the request.
                val added = DbManager.addPhotosToAlbum(albumId, req.photoIds)
                // A count of zero still returns 200 with added = 0, but writes no log entry.
                if (added > 0) DbManager.logAction(operatorId, "ADD_TO_ALBUM", "Added $added photos/videos to album: $name")
                val result = MutationResponse(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(AlbumAddResponse.serializer(), AlbumAddResponse(added)))
                IdempotencyLedger.respondWith(call, result.status, ledgerJson.encodeToString(JsonElement.serializer(), result.payload))
            } else {
                // Validation and the name lookup ran outside this block, so a keyed retry after
                // the album was deleted gets a 404, not the stored result.
                val cached = IdempotencyLedger.onceInternal(key) {
                    val added = DbManager.addPhotosToAlbum(albumId, req.photoIds)
                    if (added > 0) DbManager.logAction(operatorId, "ADD_TO_ALBUM", "Added $added photos/videos to album: $name")
                    MutationResponse(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(AlbumAddResponse.serializer(), AlbumAddResponse(added)))
                }
                IdempotencyLedger.respondWith(call, cached.first, cached.second)
            }
        } finally { ShutdownManager.endWrite() }
    }

    // Add a single photo to an album. 204; 404 when the album or photo is unknown.
    put("/albums/{albumId}/photos/{photoId}") {
        val albumId = call.pathAlbumId()
        val photoId = call.pathPhotoId()
        // Both ids are parsed before either is reported, so one 400 covers a bad album id, a bad
        // photo id or both.
        if (albumId == null || photoId == null) return@put call.badRequest("Missing or invalid 'albumId' or 'photoId' path parameter")
        val operatorId = call.callerProfileId()
        val name = DbManager.getAlbumName(albumId) ?: return@put call.notFound("album-not-found", "Album $albumId not found")
        // A photo counts as unknown when photoFileLocation returns null; this is checked before
        // the write, so a missing photo never takes a write slot.
        if (DbManager.photoFileLocation(photoId) == null) return@put call.notFound("photo-not-found", "Photo $photoId not found")
        if (!ShutdownManager.startWrite()) return@put call.shuttingDown()
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                // The route returns 204 whatever addPhotosToAlbum returns, so adding a photo that
                // is already present still succeeds; only the log entry depends on the count.
                val added = DbManager.addPhotosToAlbum(albumId, listOf(photoId))
                if (added > 0) DbManager.logAction(operatorId, "ADD_TO_ALBUM", "Added photo $photoId to album: $name")
                // The unkeyed branch replies with call.respond directly instead of through
                // IdempotencyLedger.respondWith, so no payload is sent.
                call.respond(HttpStatusCode.NoContent)
            } else {
                val cached = IdempotencyLedger.onceInternal(key) {
                    val added = DbManager.addPhotosToAlbum(albumId, listOf(photoId))
                    if (added > 0) DbManager.logAction(operatorId, "ADD_TO_ALBUM", "Added photo $photoId to album: $name")
                    // In the keyed branch, an empty JSON object stands in as the stored payload
                    // for the bodiless 204.
                    MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(serializer<Map<String, String>>(), emptyMap()))
                }
                IdempotencyLedger.respondWith(call, cached.first, cached.second)
            }
        } finally { ShutdownManager.endWrite() }
    }

    // Remove a single photo from an album. 204; 404 when the album does not exist.
    delete("/albums/{albumId}/photos/{photoId}") {
        val albumId = call.pathAlbumId()
        val photoId = call.pathPhotoId()
        if (albumId == null || photoId == null) return@delete call.badRequest("Missing or invalid 'albumId' or 'photoId' path parameter")
        val operatorId = call.callerProfileId()
        // Only the album is checked; the photo id is passed through unchecked, and the route
        // returns 204 whether or not the photo was in the album.
        if (DbManager.getAlbumName(albumId) == null) return@delete call.notFound("album-not-found", "Album $albumId not found")
        if (!ShutdownManager.startWrite()) return@delete call.shuttingDown()
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                // The result of removePhotoFromAlbum is not read, and unlike the add routes this
                // handler writes no log entry itself; operatorId goes into the call instead.
                DbManager.removePhotoFromAlbum(albumId, photoId, operatorId)

                call.respond(HttpStatusCode.NoContent)
            } else {
                // The stored 204 uses the same empty-object payload as the other bodiless keyed
                // replies.
                val cached = IdempotencyLedger.onceInternal(key) {
                    DbManager.removePhotoFromAlbum(albumId, photoId, operatorId)

                    MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(serializer<Map<String, String>>(), emptyMap()))
                }
                IdempotencyLedger.respondWith(call, cached.first, cached.second)
            }
        } finally { ShutdownManager.endWrite() }
    }
}
