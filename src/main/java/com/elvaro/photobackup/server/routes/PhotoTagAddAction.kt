/*
 * Builds a deferred add-tag operation for one photo: the factory captures the service, ids, tag
 * name and request context in a function object, and nothing touches the service until that object
 * is invoked. Invoking it calls addTagToPhoto once, turns the boolean into a status and JSON
 * payload, then serializes that payload to a string, so the caller gets a ready status-and-body
 * pair.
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
 * Returning the function type keeps the private class hidden; each invoke calls the service again,
 * so the mutation happens once per invocation.
 */
internal fun addPhotoTagAction(
    tagService: TagService,
    photoId: Int,
    tagName: String,
    owner: Int,
    context: RoutingContext,
): () -> Pair<HttpStatusCode, String> = PhotoTagAddAction(tagService, photoId, tagName, owner, context)

private class PhotoTagAddAction(
    private val tagService: TagService,
    private val photoId: Int,
    private val tagName: String,
    private val owner: Int,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val response =
            if (tagService.addTagToPhoto(photoId, tagName, owner)) {
                MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
            } else {
                // Every false from addTagToPhoto maps to photo-not-found, and the problem text
                // names only the photo.
                MutationResponse(
                    HttpStatusCode.NotFound,
                    context.call.problemJson(
                        HttpStatusCode.NotFound,
                        "photo-not-found",
                        "Photo $photoId not found",
                    ),
                )
            }
        // Both branches hold a JsonElement, so one serializer covers them; on success this yields
        // the body string {} alongside 204.
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
