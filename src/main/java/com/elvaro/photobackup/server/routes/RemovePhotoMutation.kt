/*
 * Runs removal of a photo from an album and turns the service's boolean result into an HTTP status
 * plus a JSON body string. Each invoke calls removePhotoFromAlbum again with the album id, the
 * photo id and the optional operator id.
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

class RemovePhotoMutation(
    private val albumService: AlbumService,
    private val albumId: Int,
    private val photoId: Int,
    private val operatorId: Int?,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val response: MutationResponse<JsonElement> = if (albumService.removePhotoFromAlbum(albumId, photoId, operatorId)) {
            MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
        } else {
            // Every false result is reported under the album-not-found type, with only albumId in
            // the message; photoId does not appear in the problem body.
            MutationResponse(
                HttpStatusCode.NotFound,
                context.call.problemJson(
                    HttpStatusCode.NotFound,
                    "album-not-found",
                    "Album $albumId not found"
                ),
            )
        }
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
