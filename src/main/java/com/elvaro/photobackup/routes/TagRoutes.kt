/*
 * Registers the Ktor handlers for a profile's tags: listing tags, renaming or deleting a tag,
 * listing the photos that carry a tag, adding or removing one tag on one photo, and replacing a
 * photo's whole tag set. Each write handler first checks its path parameters and decodes any body,
 * then takes the write gate. It then runs its database change inside IdempotencyLedger.respond,
 * which gets back a MutationResponse holding a status and a JSON body. Reads call DbManager
 * directly, with no gate and no ledger.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.db.TagUpdateOutcome
import com.elvaro.photobackup.model.PageInfo
import com.elvaro.photobackup.model.PhotoIdPage
import com.elvaro.photobackup.model.PhotoPage
import com.elvaro.photobackup.model.PhotoTagsRequest
import com.elvaro.photobackup.model.TagRenameRequest
import com.elvaro.photobackup.model.TagRenameResultDto
import com.elvaro.photobackup.model.badRequest
import com.elvaro.photobackup.model.notFound
import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.model.shuttingDown
import com.elvaro.photobackup.model.unprocessable
import com.elvaro.photobackup.service.IdempotencyLedger
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ShutdownManager
import com.elvaro.photobackup.service.ledgerJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.put

import kotlinx.serialization.json.encodeToJsonElement

/**
 * Tag routes, scoped to a profile via the `{userId}` path segment.
 *
 * Renaming an unknown tag is a 404; the rename result says whether tags were merged.
 * Every write is gated by [ShutdownManager] and can be replayed through an
 * `Idempotency-Key` header via [IdempotencyLedger].
 *
 * `PUT /users/{userId}/photo-tags/{photoId}` replaces a photo's whole tag set.
 */
fun Route.tagRoutes() {

    get("/users/{userId}/tags") {
        // Unlike the other handlers, this one sends no badRequest of its own when the user id is
        // missing; it only returns.
        val userId = call.requirePathUser() ?: return@get
        val tags = DbManager.getAllTags(userId)
        call.respond(HttpStatusCode.OK, tags)
    }

    patch("/users/{userId}/tags/{name}") {
        val userId = call.pathUserId()
        val name = call.parameters["name"].orEmpty()
        // Because of orEmpty, a missing name segment and a whitespace-only name both fail isBlank,
        // so either gives a 400 before the body is read.
        if (userId == null || name.isBlank()) return@patch call.badRequest("Missing or invalid 'userId' or 'name' path parameter")
        // The body is decoded before startWrite, so a malformed payload fails without ever taking
        // the write gate.
        val payload = call.receive<TagRenameRequest>()

        // The handler returns here, outside the try, so endWrite is only paired with a startWrite
        // that succeeded.
        if (!ShutdownManager.startWrite()) return@patch call.shuttingDown()
        try {
            // Error outcomes are also returned as a MutationResponse instead of being sent
            // directly, so a 404 or 422 is handled by the ledger just like a success.
            IdempotencyLedger.respond(call) {
                // The when covers all three outcomes: Renamed gives 200 with the final name and
                // the merged flag, NotFound gives 404, and Rejected gives 422 with the database's
                // reason.
                when (val outcome = DbManager.renameTag(name, payload.name, userId)) {
                    is TagUpdateOutcome.Renamed -> MutationResponse(
                        HttpStatusCode.OK,
                        ledgerJson.encodeToJsonElement(TagRenameResultDto(outcome.name, outcome.merged))
                    )

                    // NotFound is matched without `is`, so it is a single object compared by
                    // equality, while the other two carry data.
                    TagUpdateOutcome.NotFound -> MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(
                            HttpStatusCode.NotFound,
                            "tag-not-found",
                            "Tag '$name' not found for profile $userId"
                        )
                    )

                    is TagUpdateOutcome.Rejected -> MutationResponse(
                        HttpStatusCode.UnprocessableEntity,
                        call.problemJson(HttpStatusCode.UnprocessableEntity, "reserved-tag", outcome.reason)
                    )
                }
            }
        } finally {
            // Running in finally, this releases the gate even when the ledger or the database
            // throws.
            ShutdownManager.endWrite()
        }
    }

    delete("/users/{userId}/tags/{name}") {
        val userId = call.pathUserId()
        val name = call.parameters["name"].orEmpty()
        if (userId == null || name.isBlank()) return@delete call.badRequest("Missing or invalid 'userId' or 'name' path parameter")

        // Reserved tags can't be deleted as a whole; reject before the ledger and the write gate.
        if (DbManager.isReservedTag(name)) {
            // This 422 is sent directly, outside the ledger, so a retry with the same
            // Idempotency-Key is simply checked and rejected again.
            return@delete call.unprocessable(
                "reserved-tag",
                "'$name' is reserved. Remove it from individual photos instead."
            )
        }

        if (!ShutdownManager.startWrite()) return@delete call.shuttingDown()
        try {
            IdempotencyLedger.respond(call) {
                // A false result from deleteTag becomes a 404 that goes through the ledger like a
                // success.
                if (DbManager.deleteTag(name, userId)) {
                    // A 204 still needs a stored body, so an empty JSON object is used.
                    MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
                } else {
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(
                            HttpStatusCode.NotFound,
                            "tag-not-found",
                            "Tag '$name' not found for profile $userId"
                        )
                    )
                }
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    get("/users/{userId}/tags/{name}/photos") {
        val userId = call.pathUserId()
        val name = call.parameters["name"].orEmpty()
        if (userId == null || name.isBlank()) return@get call.badRequest("Missing or invalid 'userId' or 'name' path parameter")
        // A failed sort parse is reported with its message, or an empty string if it has none, and
        // the handler stops.
        val sortOrder = call.sortOrderOrNull().getOrElse {
            call.rejectSort(it.message ?: "")
            return@get
        }
        val mediaType = call.request.queryParameters["mediaType"]
        // The library generation is read once and returned with both response shapes.
        val libraryGeneration = DbManager.getLibraryGeneration(userId)

        // Id projection: the full id set in a single page.
        if (call.wantsIdProjection()) {
            // The projection ignores limit and cursor; for 37 matching ids the PageInfo is (37,
            // hasMore=false, total 37).
            val ids = DbManager.projectIds(
                null, tag = name, mediaType = mediaType, userId = userId, sortOrder = sortOrder
            )
            return@get call.respond(
                HttpStatusCode.OK,
                PhotoIdPage(ids, PageInfo(ids.size, hasMore = false, totalItems = ids.size.toLong()), libraryGeneration)
            )
        }

        // PageInfo echoes the requested limit, not items.size, and hasMore is true exactly when
        // getPhotos returned a next cursor.
        val limit = call.limitParam()
        val (items, nextCursor) = DbManager.getPhotos(
            null, userId = userId, mediaType = mediaType, tag = name, limit = limit, cursor = call.cursorParam(),
            sortOrder = sortOrder
        )
        // The total is a separate count over the same filters, without cursor or sort, so it
        // covers all matching photos, not just this page.
        val total = DbManager.getPhotosCount(null, userId = userId, tag = name, mediaType = mediaType)
        call.respond(
            HttpStatusCode.OK,
            PhotoPage(
                items,
                PageInfo(limit, nextCursor != null, nextCursor, total),
                libraryGeneration,
            )
        )
    }

    put("/users/{userId}/tags/{name}/photos/{photoId}") {
        val userId = call.pathUserId()
        val name = call.parameters["name"].orEmpty()
        val photoId = call.pathPhotoId()
        // A blank name or either id missing gives a 400 before the gate is taken.
        if (userId == null || photoId == null || name.isBlank()) return@put call.badRequest("Missing or invalid 'userId', 'name' or 'photoId' path parameter")

        if (!ShutdownManager.startWrite()) return@put call.shuttingDown()
        try {
            IdempotencyLedger.respond(call) {
                // Any false result from addTagToPhoto is reported as photo-not-found.
                if (DbManager.addTagToPhoto(photoId, name, userId)) {
                    MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
                } else {
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "photo-not-found", "Photo $photoId not found")
                    )
                }
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    delete("/users/{userId}/tags/{name}/photos/{photoId}") {
        val userId = call.pathUserId()
        val name = call.parameters["name"].orEmpty()
        val photoId = call.pathPhotoId()
        if (userId == null || photoId == null || name.isBlank()) return@delete call.badRequest("Missing or invalid 'userId', 'name' or 'photoId' path parameter")

        if (!ShutdownManager.startWrite()) return@delete call.shuttingDown()
        try {
            IdempotencyLedger.respond(call) {
                // As with adding, a false result is reported as a missing photo, and that 404 is
                // routed through the ledger.
                if (DbManager.removeTagFromPhoto(photoId, name, userId)) {
                    MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
                } else {
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "photo-not-found", "Photo $photoId not found")
                    )
                }
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    put("/users/{userId}/photo-tags/{photoId}") {
        val userId = call.pathUserId()
        val photoId = call.pathPhotoId()
        if (userId == null || photoId == null) return@put call.badRequest("Missing or invalid 'userId' or 'photoId' path parameter")
        // The body is decoded before the gate, as in the rename handler.
        val payload = call.receive<PhotoTagsRequest>()

        if (!ShutdownManager.startWrite()) return@put call.shuttingDown()
        try {
            // A photo counts as present if either the user-scoped lookup or the file location
            // finds it. The 404 sent here skips the ledger, and the finally below still releases
            // the gate.
            if (DbManager.getPhotoById(photoId, userId) == null && DbManager.photoFileLocation(photoId) == null) {
                return@put call.notFound("photo-not-found", "Photo $photoId not found")
            }
            IdempotencyLedger.respond(call) {
                // Tags are trimmed, lowercased, emptied entries dropped and duplicates merged, so
                // [" Beach", "beach", "  "] becomes {"beach"}.
                val desired = payload.tags.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
                val current = DbManager.getTagsForPhoto(photoId, userId).toSet()
                // Removals run before additions. For current {beach, sun} and desired {beach,
                // sea}, this removes sun and then adds sea; tags present in both sets are left
                // alone.
                for (tag in current - desired) DbManager.removeTagFromPhoto(photoId, tag, userId)
                for (tag in desired - current) DbManager.addTagToPhoto(photoId, tag, userId)
                // The body re-reads the stored tags after the changes, because the results of the
                // add and remove calls are ignored, so the reply shows what the database now
                // holds.
                MutationResponse(
                    HttpStatusCode.OK,
                    ledgerJson.encodeToJsonElement(DbManager.getTagsForPhoto(photoId, userId))
                )
            }
        } finally {
            // This releases the gate on every path after startWrite succeeded, including the early
            // 404 above.
            ShutdownManager.endWrite()
        }
    }
}
