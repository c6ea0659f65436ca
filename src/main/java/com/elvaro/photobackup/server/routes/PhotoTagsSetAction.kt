/*
 * Replaces a photo's whole tag set as a deferred operation: the factory captures the request body
 * and context, and invoking the result calls setPhotoTags with req.tags. The outcome picks the
 * response, either 200 with the tags the service reports or a 404 problem payload, and that
 * payload is then encoded to a string for the caller.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.PhotoTagsRequest
import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.SetPhotoTagsOutcome
import com.elvaro.photobackup.server.service.TagService
import com.elvaro.photobackup.server.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

internal fun setPhotoTagsAction(
    tagService: TagService,
    photoId: Int,
    req: PhotoTagsRequest,
    owner: Int,
    context: RoutingContext,
): () -> Pair<HttpStatusCode, String> = PhotoTagsSetAction(tagService, photoId, req, owner, context)

private class PhotoTagsSetAction(
    private val tagService: TagService,
    private val photoId: Int,
    private val req: PhotoTagsRequest,
    private val owner: Int,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        // The when has no else branch, so a new SetPhotoTagsOutcome case fails to compile until it
        // is mapped here; on success the body echoes outcome.tags as the service returns them, not
        // req.tags as sent.
        val response =
            when (val outcome = tagService.setPhotoTags(photoId, req.tags, owner)) {
                is SetPhotoTagsOutcome.Success ->
                    MutationResponse(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(outcome.tags))
                // PhotoNotFound is the only failure case.
                SetPhotoTagsOutcome.PhotoNotFound ->
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        context.call.problemJson(
                            HttpStatusCode.NotFound,
                            "photo-not-found",
                            "Photo $photoId not found",
                        ),
                    )
            }
        // Building a JsonElement first lets the success list and the problem payload share one
        // serializer at this step.
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
