/*
 * Registers the trash HTTP routes: a read endpoint that returns a profile's trashed photos as one
 * unpaginated PhotoPage, and two permanent-delete endpoints gated by hardDeleteEnabled. Both
 * deletes run checks in a fixed order: the flag, then path and caller checks, then a
 * ShutdownManager write slot that is released in finally. Each wraps its mutation in a lambda.
 * That lambda runs directly, or inside IdempotencyLedger.onceInternal when an Idempotency-Key
 * header is present. Either way the status and JSON text are sent through
 * IdempotencyLedger.respondWith.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.PageInfo
import com.elvaro.photobackup.communication.model.PhotoPage
import com.elvaro.photobackup.communication.model.PurgeResultDto
import com.elvaro.photobackup.server.db.LibraryGenerationRepository
import com.elvaro.photobackup.server.model.badRequest
import com.elvaro.photobackup.server.model.problem
import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.model.shuttingDown
import com.elvaro.photobackup.server.service.IdempotencyLedger
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.PermanentDeleteOutcome
import com.elvaro.photobackup.server.service.ShutdownManager
import com.elvaro.photobackup.server.service.TrashService
import com.elvaro.photobackup.server.service.ledgerJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get

import java.io.File

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("TrashRoutes")

/**
 * Trash listing and permanent-delete endpoints. Permanent deletion is only exposed under the
 * trash routes and only when [hardDeleteEnabled] is true; otherwise those endpoints answer 403.
 */
fun Route.trashRoutes(
    rootDir: File,
    trashService: TrashService,
    libraryGenerationRepository: LibraryGenerationRepository,
    hardDeleteEnabled: Boolean = false,
) {
    // GET /users/{userId}/trash — list a profile's trashed photos in the PhotoPage shape.
    get("/users/{userId}/trash") {
        // When the path user cannot be resolved, the handler stops here and sends nothing further
        // itself.
        val userId = call.requirePathUser() ?: return@get
        val photos = trashService.getTrashPhotos(userId)
        logger.info("Fetched {} trashed photos for profile {}", photos.size, userId)
        // A single page holding every trashed photo.
        call.respond(
            HttpStatusCode.OK,
            PhotoPage(
                items = photos,
                page = PageInfo(
                    limit = photos.size,
                    hasMore = false,
                    total = photos.size.toLong(),
                ),
                generation = libraryGenerationRepository.get(userId),
            ),
        )
    }

    // DELETE /users/{userId}/trash — permanently delete every trashed photo of a profile.
    // Callers may only empty their own trash. Replayed by Idempotency-Key.
    delete("/users/{userId}/trash") {
        // The flag is checked before any parsing or shutdown check, so a disabled server answers
        // 403 even for a malformed user id.
        if (!hardDeleteEnabled) {
            call.problem(
                HttpStatusCode.Forbidden,
                "hard-delete-disabled",
                "Permanent deletion is disabled on this server. Trashed items are automatically " +
                    "purged after the 30-day retention period.",
            )
            return@delete
        }
        val userId = call.requirePathUser() ?: return@delete
        // With no resolved caller, operatorId falls back to the path user and the ownership check
        // passes; for example, no caller on path user 7 yields operator 7.
        val operatorId = call.callerProfileId() ?: userId
        if (operatorId != userId) {
            call.problem(
                HttpStatusCode.Forbidden,
                "forbidden",
                "Cannot empty another user's trash",
            )
            return@delete
        }

        // The write slot is taken only after every check that can return early, so those returns
        // never need a matching endWrite.
        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@delete
        }
        try {
            // A blank header counts as absent, so a key of only spaces runs the mutation outside
            // the ledger.
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            // Holding the mutation in a lambda lets the same work run in either branch; it yields
            // a MutationResponse whose payload carries the deleted count.
            val mutate = {
                val deletedCount = trashService.emptyTrash(userId, rootDir, operatorId)
                MutationResponse(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(PurgeResultDto(deletedCount)))
            }
            if (key == null) {
                val result = mutate()
                // The payload is turned into text so both branches hand respondWith the same
                // status-and-string pair.
                val body = ledgerJson.encodeToString(JsonElement.serializer(), result.payload)
                IdempotencyLedger.respondWith(call, result.status, body)
            } else {
                // The block returns a status-to-body pair; outcome.first is the status and
                // outcome.second the JSON text.
                val outcome = IdempotencyLedger.onceInternal(key) {
                    val result = mutate()
                    result.status to ledgerJson.encodeToString(JsonElement.serializer(), result.payload)
                }
                IdempotencyLedger.respondWith(call, outcome.first, outcome.second)
            }
        } finally {
            // Runs even when emptyTrash or the ledger throws, so the write slot is always released
            // once taken.
            ShutdownManager.endWrite()
        }
    }

    // DELETE /trash/{photoId} — permanently delete a single trashed photo.
    delete("/trash/{photoId}") {
        if (!hardDeleteEnabled) {
            call.problem(
                HttpStatusCode.Forbidden,
                "hard-delete-disabled",
                "Permanent deletion is disabled on this server. Trashed items are automatically " +
                    "purged after the 30-day retention period.",
            )
            return@delete
        }
        // Null covers both a missing and an unparsable id, and both give 400.
        val photoId = call.pathPhotoId()
        if (photoId == null) {
            call.badRequest("Missing or invalid 'photoId' path parameter")
            return@delete
        }
        // May be null; it is passed unchanged to permanentlyDeletePhoto, which decides through its
        // outcome whether the requester may delete.
        val requester = call.callerProfileId()

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@delete
        }
        try {
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            val mutate = {
                when (trashService.permanentlyDeletePhoto(photoId, rootDir, requester)) {
                    // The problem body is built as a JsonElement so it can pass through the ledger
                    // in the same way as a success payload.
                    PermanentDeleteOutcome.Forbidden -> MutationResponse(
                        HttpStatusCode.Forbidden,
                        call.problemJson(
                            HttpStatusCode.Forbidden,
                            "forbidden",
                            "Only the photo owner can permanently delete this photo",
                        ),
                    )
                    // The empty map encodes to an empty JSON object, so the stored body text for a
                    // 204 is "{}".
                    PermanentDeleteOutcome.Success -> MutationResponse(
                        HttpStatusCode.NoContent,
                        ledgerJson.encodeToJsonElement(emptyMap<String, String>()),
                    )
                    // One outcome covers both an unknown photo id and a photo that exists but is
                    // not trashed.
                    PermanentDeleteOutcome.NotInTrash -> MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(
                            HttpStatusCode.NotFound,
                            "not-in-trash",
                            "Photo $photoId is not in the trash — either there is no such photo, or it is still live.",
                        ),
                    )
                }
            }
            if (key == null) {
                val result = mutate()
                val body = ledgerJson.encodeToString(JsonElement.serializer(), result.payload)
                IdempotencyLedger.respondWith(call, result.status, body)
            } else {
                val outcome = IdempotencyLedger.onceInternal(key) {
                    val result = mutate()
                    result.status to ledgerJson.encodeToString(JsonElement.serializer(), result.payload)
                }
                IdempotencyLedger.respondWith(call, outcome.first, outcome.second)
            }
        } finally {
            // Pairs with the successful startWrite above, on every exit path out of the try block.
            ShutdownManager.endWrite()
        }
    }
}
