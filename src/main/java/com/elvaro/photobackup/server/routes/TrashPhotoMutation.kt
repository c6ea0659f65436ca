/*
 * Trashes one photo through the trash service and reports the result as an HTTP status paired with
 * a JSON string. Each TrashPhotoOutcome maps to a MutationResponse: success, a missing photo, or
 * forbidden with an owner-only message. The chosen payload is then encoded to text.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.TrashPhotoOutcome
import com.elvaro.photobackup.server.service.TrashService
import com.elvaro.photobackup.server.service.ledgerJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

class TrashPhotoMutation(
    private val trashService: TrashService,
    private val photoId: Int,
    private val operatorId: Int?,
    private val routingContext: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {

    override fun invoke(): Pair<HttpStatusCode, String> {
        val response = when (val outcome = trashService.trashPhoto(photoId, operatorId)) {
            // Success sends 204 No Content, yet the payload is still an empty map, so the returned
            // string is "{}".
            TrashPhotoOutcome.Success -> MutationResponse(
                HttpStatusCode.NoContent,
                ledgerJson.encodeToJsonElement<Map<String, String>>(emptyMap()),
            )
            TrashPhotoOutcome.NotFound -> MutationResponse(
                HttpStatusCode.NotFound,
                routingContext.call.problemJson(
                    HttpStatusCode.NotFound,
                    "photo-not-found",
                    "Photo $photoId not found",
                ),
            )
            // This message mentions only deletion, unlike the update route's modify-or-delete
            // wording.
            TrashPhotoOutcome.Forbidden -> MutationResponse(
                HttpStatusCode.Forbidden,
                routingContext.call.problemJson(
                    HttpStatusCode.Forbidden,
                    "forbidden",
                    "Only the photo owner can delete this photo",
                ),
            )
        }
        // The payload is encoded only after the when has chosen a response, using the same
        // ledgerJson instance that built the empty map.
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
