/*
 * Runs an album deletion and turns the service's boolean result into an HTTP status plus a JSON
 * body string. Like the other mutation classes here, it is a zero-argument function, and each
 * invoke calls deleteAlbum again with the album id and the optional operator id.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.AlbumService
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

class DeleteAlbumMutation(
    private val albumService: AlbumService,
    private val id: Int,
    private val operatorId: Int?,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val response: MutationResponse<JsonElement> = if (albumService.deleteAlbum(id, operatorId)) {
            // A NoContent result still carries a payload: the empty map encodes to {}, so the
            // returned string is that object rather than empty.
            MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
        } else {
            MutationResponse(
                HttpStatusCode.NotFound,
                context.call.problemJson(
                    HttpStatusCode.NotFound,
                    "album-not-found",
                    "Album $id not found"
                ),
            )
        }
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
