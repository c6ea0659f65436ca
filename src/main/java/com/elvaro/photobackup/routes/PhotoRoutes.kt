/*
 * Registers the photo HTTP routes: hash checks, multipart uploads, sync reports, background import
 * scans with their status lookup, and photo edits and deletion. Every route that writes first
 * takes a slot with ShutdownManager.startWrite and gives it back with endWrite, in a finally block
 * except on the scan route, which hands the slot to the launched background job. Writes read an
 * optional Idempotency-Key header: with a non-blank key the work runs inside
 * IdempotencyLedger.onceInternal, otherwise it runs directly, and both paths reply through
 * IdempotencyLedger.respondWith with a status and JSON text. User routes resolve the owner with
 * requirePathUser, while photo routes take the id from pathPhotoId and the operator from
 * callerProfileId.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.FieldError
import com.elvaro.photobackup.model.HashCheckRequest
import com.elvaro.photobackup.model.HashCheckResponse
import com.elvaro.photobackup.model.PhotoDto
import com.elvaro.photobackup.model.PhotoUpdateRequest
import com.elvaro.photobackup.model.SyncReportRequest
import com.elvaro.photobackup.model.badRequest
import com.elvaro.photobackup.model.notFound
import com.elvaro.photobackup.model.problem
import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.model.shuttingDown
import com.elvaro.photobackup.model.unprocessable
import com.elvaro.photobackup.service.IdempotencyLedger
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.PhotoImporter
import com.elvaro.photobackup.service.PreparedMedia
import com.elvaro.photobackup.service.ScanJobRegistry
import com.elvaro.photobackup.service.ScanJobStatus
import com.elvaro.photobackup.service.ShutdownManager
import com.elvaro.photobackup.service.isFilableCaptureTime
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import java.io.File
import org.slf4j.LoggerFactory

/**
 * Used only by the sync-report route, which logs each report it receives.
 */
private val logger = LoggerFactory.getLogger("PhotoRoutes")

/**
 * rootDir is passed on to preparePart for uploads, runScan for import scans and
 * updatePhotoDateTime for capture-time edits.
 */
fun Route.photoRoutes(rootDir: File) {

    // POST /users/{userId}/photos/hash-check
    post("/users/{userId}/photos/hash-check") {
        // A null owner ends the handler at once, before the body is read.
        val owner = requirePathUser(call) ?: return@post
        val req = call.receive<HashCheckRequest>()
        // No write slot is taken here, unlike on the routes that change data.
        call.respond(HttpStatusCode.OK, HashCheckResponse(DbManager.checkHashes(req.hashes, owner)))
    }

    // POST /users/{userId}/photos
    post("/users/{userId}/photos") {
        val owner = requirePathUser(call) ?: return@post
        // When startWrite refuses, the handler answers with shuttingDown and returns before the
        // try, so endWrite is never called for a slot that was not taken.
        if (!ShutdownManager.startWrite()) {
            call.shuttingDown(); return@post
        }
        try {
            val multipart = call.receiveMultipart()
            // Each value keeps its default when the matching part is absent, and is passed to
            // preparePart as it stands.
            var hash = ""
            var altHash: String? = null
            var captureTime: String? = null
            var filename = "uploaded_photo.jpg"
            var uploadedFile: File? = null
            try {
                // Parts may arrive in any order, so values are only captured here and used after
                // the loop; a repeated form field or file part overwrites the earlier one.
                multipart.forEachPart { part ->
                    when (part) {
                        is PartData.FormItem -> when (part.name) {
                            "hash" -> hash = part.value
                            "altHash" -> altHash = part.value
                            "captureTime" -> captureTime = part.value
                        }
                        is PartData.FileItem -> {
                            part.originalFileName?.let { filename = it }
                            // The part is spooled to a temp file so preparePart can work on a
                            // complete file and not on the live request stream. Only the last file
                            // part is kept, so an earlier part's temp file is deleted here.
                            uploadedFile?.delete()
                            val temp = File.createTempFile("upload-", ".part")
                            // Set before copying, so the catch below deletes it if the copy throws.
                            uploadedFile = temp
                            part.provider().copyAndClose(temp.writeChannel())
                        }
                        else -> {}
                    }
                    // Each part is disposed once handled, whether it was a form item, a file or an
                    // ignored kind.
                    part.dispose()
                }

                val localFile = uploadedFile
                // The exists check also covers a temp file that is gone by the time the loop ends.
                if (localFile == null || !localFile.exists()) {
                    problem(
                        call,
                        HttpStatusCode.BadRequest,
                        "missing-file-part",
                        "The upload carried no file part."
                    )
                    // The finally below still releases the write slot on this early return.
                    return@post
                }

                // preparePart runs on Dispatchers.IO so its file work does not block the request's
                // thread; it returns either a Recognised photo or Staged media.
                val prepared = withContext(Dispatchers.IO) {
                    preparePart(localFile, owner, hash, filename, captureTime, rootDir, altHash)
                }
                // Deleted only after preparePart has returned; if preparePart throws, the catch
                // below deletes the file instead.
                localFile.delete()

                // A Recognised result is answered straight away with 201 and the photo, without
                // indexing and without the idempotency ledger.
                when (prepared) {
                    is PreparedMedia.Recognised -> {
                        call.response.headers.append(HttpHeaders.Location, "/api/v2/photos/${prepared.photo.id}")
                        call.respond(HttpStatusCode.Created, prepared.photo)
                    }
                    is PreparedMedia.Staged -> {
                        // Only a non-blank Idempotency-Key header makes the outcome replayable.
                        val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
                        if (key == null) {
                            // With no key, every upload that reaches this point is indexed again,
                            // so a repeated request produces a new index call.
                            val indexed = PhotoImporter.index(prepared.media)
                            call.response.headers.append(HttpHeaders.Location, "/api/v2/photos/${indexed.id}")
                            val outcome = MutationResponse(
                                HttpStatusCode.Created,
                                ledgerJson.encodeToJsonElement(PhotoDto.serializer(), indexed)
                            )
                            // The outcome is encoded to JSON text so the unkeyed reply goes
                            // through the same respondWith call as the keyed one.
                            IdempotencyLedger.respondWith(call, outcome.status, ledgerJson.encodeToString(JsonElement.serializer(), outcome.payload))
                        } else {
                            // The block indexes and builds the response; it also appends the
                            // Location header, so that header is set only when onceInternal
                            // actually runs the block.
                            val (status, payload) = IdempotencyLedger.onceInternal(key) {
                                val indexed = PhotoImporter.index(prepared.media)
                                call.response.headers.append(HttpHeaders.Location, "/api/v2/photos/${indexed.id}")
                                MutationResponse(
                                    HttpStatusCode.Created,
                                    ledgerJson.encodeToJsonElement(PhotoDto.serializer(), indexed)
                                )
                            }
                            IdempotencyLedger.respondWith(call, status, payload)
                        }
                    }
                }
            } catch (e: Exception) {
                // Exception includes coroutine cancellation, so an aborted upload also removes its
                // temp file before the error propagates.
                uploadedFile?.delete(); throw e
            }
        } finally {
            // Runs on every path after a slot was taken, including the missing-file reply and
            // thrown errors.
            ShutdownManager.endWrite()
        }
    }

    // POST /users/{userId}/sync-reports
    post("/users/{userId}/sync-reports") {
        val owner = requirePathUser(call) ?: return@post
        val req = call.receive<SyncReportRequest>()
        // Logging happens before the write gate, so a report refused during shutdown is still
        // logged.
        logger.info("Photo sync completed for profile {}: {} photos synced at {}.", owner, req.syncedCount, req.completedAt)
        if (!ShutdownManager.startWrite()) {
            call.shuttingDown(); return@post
        }
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                DbManager.logAction(
                    owner, "SYNC_COMPLETE", "Completed sync of ${req.syncedCount} photo(s) at ${req.completedAt}"
                )
                // The unkeyed reply skips the ledger entirely and answers 204 directly.
                call.respond(HttpStatusCode.NoContent)
            } else {
                val (status, payload) = IdempotencyLedger.onceInternal(key) {
                    DbManager.logAction(
                        owner,
                        "SYNC_COMPLETE",
                        "Completed sync of ${req.syncedCount} photo(s) at ${req.completedAt}"
                    )
                    // The payload is an empty JSON object, since MutationResponse needs a
                    // JsonElement even for a 204 outcome.
                    MutationResponse(
                        HttpStatusCode.NoContent,
                        ledgerJson.encodeToJsonElement(
                            MapSerializer(String.serializer(), String.serializer()),
                            emptyMap()
                        )
                    )
                }
                IdempotencyLedger.respondWith(call, status, payload)
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    // POST /users/{userId}/import-scans
    post("/users/{userId}/import-scans") {
        val owner = requirePathUser(call) ?: return@post
        if (!ShutdownManager.startWrite()) {
            call.shuttingDown(); return@post
        }
        // Set once a job is claimed, so a failure before the launch can mark that job failed.
        var claimedJobId: String? = null
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                // A null claim is answered with 409 scan-already-running; a job id is answered
                // with 202, a Location header and a running status.
                val jobId = ScanJobRegistry.claim(owner)
                val response = if (jobId == null) {
                    MutationResponse(
                        HttpStatusCode.Conflict,
                        problemJson(
                            call,
                            HttpStatusCode.Conflict,
                            "scan-already-running",
                            "A scan is already running for profile $owner."
                        )
                    )
                } else {
                    claimedJobId = jobId
                    // The Location path matches the status route below, so a client can poll the
                    // job it just started.
                    call.response.headers.append(HttpHeaders.Location, "/api/v2/users/$owner/import-scans/$jobId")
                    MutationResponse(
                        HttpStatusCode.Accepted,
                        ledgerJson.encodeToJsonElement(ScanJobStatus.serializer(), ScanJobStatus(jobId, "running"))
                    )
                }
                // If this reply throws, the catch below marks the claimed job failed and releases
                // the slot.
                IdempotencyLedger.respondWith(call, response.status, ledgerJson.encodeToString(JsonElement.serializer(), response.payload))
            } else {
                val (status, payload) = IdempotencyLedger.onceInternal(key) {
                    // The early return@onceInternal hands the conflict response back as the
                    // block's result, so claimedJobId stays null.
                    val jobId = ScanJobRegistry.claim(owner)
                        ?: return@onceInternal MutationResponse(
                            HttpStatusCode.Conflict,
                            problemJson(
                                call,
                                HttpStatusCode.Conflict,
                                "scan-already-running",
                                "A scan is already running for profile $owner."
                            )
                        )
                    // Assigned inside the block, so when onceInternal does not run it,
                    // claimedJobId stays null and no scan is launched.
                    claimedJobId = jobId
                    call.response.headers.append(HttpHeaders.Location, "/api/v2/users/$owner/import-scans/$jobId")
                    MutationResponse(
                        HttpStatusCode.Accepted,
                        ledgerJson.encodeToJsonElement(ScanJobStatus.serializer(), ScanJobStatus(jobId, "running"))
                    )
                }
                IdempotencyLedger.respondWith(call, status, payload)
            }
        } catch (e: Throwable) {
            // There is no finally on this try, so the slot is released here on failure, and again
            // on the two paths below, exactly once per path.
            claimedJobId?.let { ScanJobRegistry.fail(it, e.message ?: "scan could not be started") }
            ShutdownManager.endWrite()
            throw e
        }
        // A null job id means the claim failed or no claim was made for this request, so the slot
        // is released and nothing runs in the background.
        val jobId = claimedJobId ?: run {
            ShutdownManager.endWrite()
            return@post
        }
        // The write slot stays held until the background scan finishes.
        call.application.launch(Dispatchers.IO) {
            try {
                runScan(jobId, owner, rootDir)
            } finally {
                ShutdownManager.endWrite()
            }
        }
    }

    // GET /users/{userId}/import-scans/{jobId}
    get("/users/{userId}/import-scans/{jobId}") {
        // Called with mustExist = false, unlike the other user routes.
        val owner = requirePathUser(call, mustExist = false) ?: return@get
        val jobId = call.parameters["jobId"]
        // A missing jobId parameter or a null status for this owner both answer 404
        // scan-not-found.
        val status = jobId?.let { ScanJobRegistry.status(it, owner) }
            ?: return@get call.notFound("scan-not-found", "Unknown or expired scan job")

        call.respond(HttpStatusCode.OK, status)
    }

    // PATCH /photos/{photoId}
    patch("/photos/{photoId}") {
        // A null id from pathPhotoId answers 400 before the body is read.
        val idParam = call.pathPhotoId() ?: return@patch call.badRequest("Missing or invalid 'photoId' path parameter")
        // The operator id is passed to every DbManager call that this edit or the delete route
        // makes.
        val operatorId = callerProfileId(call)
        val req = call.receive<PhotoUpdateRequest>()

        // An empty or invalid update is rejected before the write gate.
        if (req.captureTime == null && req.trashed == null) {
            return@patch call.unprocessable(
                "empty-update", "Send 'captureTime', 'trashed', or both."
            )
        }
        req.captureTime?.let { requested ->
            if (!isFilableCaptureTime(requested)) {
                return@patch call.unprocessable(
                    "invalid-capture-time",
                    "'$requested' is not a date and time media can be filed under. Use YYYY-MM-DD or YYYY-MM-DDThh:mm:ssZ.",
                    listOf(FieldError("/captureTime", "invalid"))
                )
            }
        }

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown(); return@patch
        }
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                // A photo with no file location answers 404 photo-not-found without applying any
                // change.
                val response = if (DbManager.photoFileLocation(idParam) == null) {
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        problemJson(
                            call,
                            HttpStatusCode.NotFound,
                            "photo-not-found",
                            "Photo $idParam not found"
                        )
                    )
                } else {
                    // Trash state is applied before the capture time; for example, trashed false
                    // together with a captureTime restores the photo first and then updates its
                    // time.
                    req.trashed?.let { wantTrashed ->
                        if (wantTrashed) DbManager.moveToTrash(idParam, operatorId) else DbManager.restoreFromTrash(idParam, operatorId)
                    }
                    req.captureTime?.let {
                        DbManager.updatePhotoDateTime(idParam, it, rootDir, operatorId)
                    }
                    // The reply reads the record back after the changes; the nullable serializer
                    // lets a null record encode as JSON null with status 200.
                    MutationResponse(
                        HttpStatusCode.OK,
                        ledgerJson.encodeToJsonElement(PhotoDto.serializer().nullable, DbManager.getPhotoRecord(idParam, operatorId))
                    )
                }
                IdempotencyLedger.respondWith(call, response.status, ledgerJson.encodeToString(JsonElement.serializer(), response.payload))
            } else {
                // Same checks and order as the unkeyed branch, run as the ledger block for this
                // key.
                val (status, payload) = IdempotencyLedger.onceInternal(key) {
                    if (DbManager.photoFileLocation(idParam) == null) {
                        MutationResponse(
                            HttpStatusCode.NotFound,
                            problemJson(
                                call,
                                HttpStatusCode.NotFound,
                                "photo-not-found",
                                "Photo $idParam not found"
                            )
                        )
                    } else {
                        req.trashed?.let { wantTrashed ->
                            if (wantTrashed) DbManager.moveToTrash(idParam, operatorId) else DbManager.restoreFromTrash(idParam, operatorId)
                        }
                        req.captureTime?.let {
                            DbManager.updatePhotoDateTime(idParam, it, rootDir, operatorId)
                        }
                        MutationResponse(
                            HttpStatusCode.OK,
                            ledgerJson.encodeToJsonElement(PhotoDto.serializer().nullable, DbManager.getPhotoRecord(idParam, operatorId))
                        )
                    }
                }
                IdempotencyLedger.respondWith(call, status, payload)
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    // DELETE /photos/{photoId}
    delete("/photos/{photoId}") {
        val idParam = call.pathPhotoId() ?: return@delete call.badRequest("Missing or invalid 'photoId' path parameter")
        val operatorId = callerProfileId(call)
        if (!ShutdownManager.startWrite()) {
            call.shuttingDown(); return@delete
        }
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                // moveToTrash runs first; a false result counts as 404 only when the photo also
                // has no file location, otherwise the route answers 204.
                val moved = DbManager.moveToTrash(idParam, operatorId)
                val response = if (!moved && DbManager.photoFileLocation(idParam) == null) {
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        problemJson(
                            call,
                            HttpStatusCode.NotFound,
                            "photo-not-found",
                            "Photo $idParam not found"
                        )
                    )
                } else {
                    MutationResponse(
                        HttpStatusCode.NoContent,
                        ledgerJson.encodeToJsonElement(
                            MapSerializer(String.serializer(), String.serializer()),
                            emptyMap()
                        )
                    )
                }
                IdempotencyLedger.respondWith(call, response.status, ledgerJson.encodeToString(JsonElement.serializer(), response.payload))
            } else {
                val (status, payload) = IdempotencyLedger.onceInternal(key) {
                    val moved = DbManager.moveToTrash(idParam, operatorId)
                    // Same rule as the unkeyed branch: only a failed move of a photo with no file
                    // location is answered with 404.
                    if (!moved && DbManager.photoFileLocation(idParam) == null) {
                        MutationResponse(
                            HttpStatusCode.NotFound,
                            problemJson(
                                call,
                                HttpStatusCode.NotFound,
                                "photo-not-found",
                                "Photo $idParam not found"
                            )
                        )
                    } else {
                        MutationResponse(
                            HttpStatusCode.NoContent,
                            ledgerJson.encodeToJsonElement(
                                MapSerializer(String.serializer(), String.serializer()),
                                emptyMap()
                            )
                        )
                    }
                }
                IdempotencyLedger.respondWith(call, status, payload)
            }
        } finally {
            // Releases the slot after either branch, including when a DbManager call throws.
            ShutdownManager.endWrite()
        }
    }
}
