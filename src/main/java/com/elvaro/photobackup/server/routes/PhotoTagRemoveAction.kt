/*
 * Mirrors the add action for tag removal: the factory packages its inputs into a function object,
 * and invoking it calls removeTagFromPhoto, maps true to 204 with an empty JSON object and false
 * to 404, then encodes the chosen payload to a string.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.TagService
import com.elvaro.photobackup.server.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Defers the removal until the returned function is invoked.
 */
internal fun removePhotoTagAction(
    tagService: TagService,
    photoId: Int,
    tagName: String,
    owner: Int,
    context: RoutingContext,
): () -> Pair<HttpStatusCode, String> = PhotoTagRemoveAction(tagService, photoId, tagName, owner, context)

private class PhotoTagRemoveAction(
    private val tagService: TagService,
    private val photoId: Int,
    private val tagName: String,
    private val owner: Int,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val response =
            if (tagService.removeTagFromPhoto(photoId, tagName, owner)) {
                MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
            } else {
                // A false result is reported as photo-not-found, and the message names only the
                // photo id, e.g. photoId 42 gives Photo 42 not found, though the tag name and
                // owner were also passed to the service.
                MutationResponse(
                    HttpStatusCode.NotFound,
                    context.call.problemJson(
                        HttpStatusCode.NotFound,
                        "photo-not-found",
                        "Photo $photoId not found",
                    ),
                )
            }
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
