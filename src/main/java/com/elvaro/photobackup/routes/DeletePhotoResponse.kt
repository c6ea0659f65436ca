/*
 * Handles a photo delete by moving it to trash for the operator. It answers 204, or 404 with a
 * problem JSON body when the photo cannot be found, and invoke returns that status with the body
 * already serialized for the caller to send.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ledgerJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

/** DELETE /photos/{photoId}: move to trash (an idempotent re-delete of an already-trashed photo returns 204); 404 if never existed. */
internal class DeletePhotoResponse(
    private val idParam: Int,
    private val operatorId: Int,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val moved = DbManager.moveToTrash(idParam, operatorId)
        // A false from moveToTrash gives 404 only when photoFileLocation is also null. A photo
        // whose file location still resolves yields 204, so a repeat delete succeeds.
        val response = if (!moved && DbManager.photoFileLocation(idParam) == null) {
            MutationResponse(
                HttpStatusCode.NotFound,
                context.call.problemJson(
                    HttpStatusCode.NotFound,
                    "photo-not-found",
                    "Photo $idParam not found",
                ),
            )
        } else {
            MutationResponse(
                HttpStatusCode.NoContent,
                ledgerJson.encodeToJsonElement(MapSerializer(String.serializer(), String.serializer()), emptyMap()),
            )
        }
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
