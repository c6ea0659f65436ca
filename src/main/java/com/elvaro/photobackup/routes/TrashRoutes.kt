/*
 * Serves three trash routes: one read that returns a profile's trashed photos as a single page,
 * and two deletions that pass the storage root to DbManager. Each deletion first takes a write
 * slot from ShutdownManager and gives it back in a finally block, so the slot is released even
 * when the work throws. With an Idempotency-Key, the mutation runs inside
 * IdempotencyLedger.onceInternal, which yields a status and JSON string pair. Without a key, the
 * same pair is built directly. Both paths end in IdempotencyLedger.respondWith.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.PageInfo
import com.elvaro.photobackup.model.PhotoPage
import com.elvaro.photobackup.model.PurgeResultDto
import com.elvaro.photobackup.model.badRequest
import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.model.shuttingDown
import com.elvaro.photobackup.service.IdempotencyLedger
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ShutdownManager
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("TrashRoutes")

/**
 * Trash routes: list a profile's trash, empty it, and permanently delete a single
 * trashed photo. Both deletions run inside the [ShutdownManager] write gate and
 * replay the cached response when an `Idempotency-Key` header is given.
 */
fun Route.trashRoutes(rootDir: File) {
    // `GET /users/{userId}/trash` - trashed photos for that profile.
    get("/users/{userId}/trash") {
        // A null result ends the handler here with no further response from this code.
        val userId = call.requirePathUser(mustExist = false) ?: return@get

        val photos = DbManager.getTrashPhotos(userId)
        logger.info("Fetched {} trashed photos for profile {}", photos.size, userId)
        call.response.status(HttpStatusCode.OK)
        // The whole trash goes out in one page. The page count and totalCount both equal the list
        // size, and the boolean is false. For example, 7 trashed photos give count 7 and
        // totalCount 7L.
        call.respond(PhotoPage(photos, PageInfo(photos.size, false, totalCount = photos.size.toLong()), DbManager.getLibraryGeneration(userId)))
    }

    // `DELETE /users/{userId}/trash` - empties the profile's trash and reports how many
    // photos were purged. The acting profile falls back to the path user.
    delete("/users/{userId}/trash") {
        val userId = call.requirePathUser(mustExist = false) ?: return@delete
        val deletedBy = callerProfileId(call) ?: userId
        // The gate check comes before the try, so endWrite runs only when startWrite granted a
        // slot.
        if (!ShutdownManager.startWrite()) return@delete call.shuttingDown()
        try {
            // A blank header counts as no key.
            val idempotencyKey = call.request.header("Idempotency-Key")?.takeIf { it.isNotBlank() }
            if (idempotencyKey == null) {
                // With no key, every request purges again. A repeated request reports the count of
                // its own run, which is 0 if the trash is already empty.
                val purged = DbManager.emptyTrash(userId, rootDir, deletedBy = deletedBy)
                val fresh = MutationResponse<JsonElement>(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(PurgeResultDto(purged)))
                IdempotencyLedger.respondWith(call, fresh.status, ledgerJson.encodeToString(fresh.payload))
            } else {
                // The block returns the status and the serialized payload as a pair, and
                // onceInternal hands that pair back as entry.
                val entry = IdempotencyLedger.onceInternal(idempotencyKey) {
                    val purged = DbManager.emptyTrash(userId, rootDir, deletedBy = deletedBy)
                    val fresh = MutationResponse<JsonElement>(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(PurgeResultDto(purged)))
                    fresh.status to ledgerJson.encodeToString(fresh.payload)
                }
                IdempotencyLedger.respondWith(call, entry.first, entry.second)
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    // `DELETE /trash/{photoId}` - permanently deletes one trashed photo: 204 on success,
    // a 404 problem if the photo isn't in the trash.
    delete("/trash/{photoId}") {
        // An invalid id is rejected with 400 before any write slot is taken.
        val photoId = call.pathPhotoId() ?: return@delete call.badRequest("Missing or invalid 'photoId' path parameter")
        // Unlike emptying the trash, there is no fallback here, so deletedBy may be null.
        val deletedBy = callerProfileId(call)
        if (!ShutdownManager.startWrite()) return@delete call.shuttingDown()

        try {
            val idempotencyKey = call.request.header("Idempotency-Key")?.takeIf { it.isNotBlank() }
            if (idempotencyKey == null) {
                // The Boolean from permanentlyDeletePhoto picks the outcome. True gives 204 with
                // an empty JSON object as the payload, and false gives a 404 problem.
                val fresh = if (DbManager.permanentlyDeletePhoto(photoId, rootDir, deletedBy = deletedBy)) {
                    MutationResponse<JsonElement>(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String,String>()))
                } else {
                    MutationResponse<JsonElement>(HttpStatusCode.NotFound, call.problemJson(HttpStatusCode.NotFound, "not-in-trash", "Photo $photoId is not in the trash — either there is no such photo, or it is still live."))
                }
                IdempotencyLedger.respondWith(call, fresh.status, ledgerJson.encodeToString(fresh.payload))
            } else {
                // The 404 outcome is built inside the block as well, so a not-in-trash result
                // becomes the entry just like a success.
                val entry = IdempotencyLedger.onceInternal(idempotencyKey) {
                    val toCache = if (DbManager.permanentlyDeletePhoto(photoId, rootDir, deletedBy = deletedBy)) {
                        MutationResponse<JsonElement>(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String,String>()))
                    } else {
                        MutationResponse<JsonElement>(HttpStatusCode.NotFound, call.problemJson(HttpStatusCode.NotFound, "not-in-trash", "Photo $photoId is not in the trash — either there is no such photo, or it is still live."))
                    }
                    toCache.status to ledgerJson.encodeToString(toCache.payload)
                }
                IdempotencyLedger.respondWith(call, entry.first, entry.second)
            }
        } finally {
            // This releases the slot taken above, whichever branch ran.
            ShutdownManager.endWrite()
        }
    }
}
