/*
 * Deletes an album on behalf of an operator and turns the Boolean result into a status and JSON
 * text: 204 on success, or 404 with a problem document.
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

class DeleteAlbumMutation(
    private val idParam: Int?,
    private val operatorId: Int?,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        // Every false result from deleteAlbum, whatever its cause, is reported as album-not-found.
        val operationResponse = if (DbManager.deleteAlbum(idParam, operatorId)) {
            // The success payload is an empty map, which encodes as {}.
            MutationResponse(
                HttpStatusCode.NoContent,
                ledgerJson.encodeToJsonElement(MapSerializer(String.serializer(), String.serializer()), emptyMap<String, String>()),
            )
        } else {
            MutationResponse(
                HttpStatusCode.NotFound,
                context.call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $idParam not found"),
            )
        }
        // Both branches share this final step, which encodes the payload tree into the body
        // string.
        return operationResponse.status to ledgerJson.encodeToString(JsonElement.serializer(), operationResponse.payload)
    }
}
