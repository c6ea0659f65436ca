/*
 * Deletes a tag for one owner profile as a deferred operation: invoking the function object calls
 * deleteTag with the name and owner, answers 204 with an empty JSON object when it returns true
 * and 404 tag-not-found otherwise, and returns the status with the payload encoded as a string.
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

internal fun deleteTagAction(
    tagService: TagService,
    tagName: String,
    owner: Int,
    context: RoutingContext,
): () -> Pair<HttpStatusCode, String> = TagDeleteAction(tagService, tagName, owner, context)

private class TagDeleteAction(
    private val tagService: TagService,
    private val tagName: String,
    private val owner: Int,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val response =
            if (tagService.deleteTag(tagName, owner)) {
                MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
            } else {
                // The detail text names both the tag and the owner, e.g. tagName beach and owner 7
                // give Tag 'beach' not found for profile 7, since the service call is scoped by
                // both.
                MutationResponse(
                    HttpStatusCode.NotFound,
                    context.call.problemJson(
                        HttpStatusCode.NotFound,
                        "tag-not-found",
                        "Tag '$tagName' not found for profile $owner",
                    ),
                )
            }
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
