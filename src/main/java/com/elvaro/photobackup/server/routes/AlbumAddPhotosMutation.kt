/*
 * Runs the add-photos-to-album operation and turns its outcome into an HTTP status plus JSON text.
 * The class is itself a zero-argument function. The caller builds it with the album id, request
 * body, operator id and routing context, then invokes it to get the pair. The service result
 * decides between a 200 body wrapping the returned value and a 404 problem document built from the
 * current call.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.AlbumAddPhotosRequest
import com.elvaro.photobackup.communication.model.AlbumAddResponse
import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.AlbumService
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/** Mutation for the album add-photos POST route; yields the status and the JSON-encoded payload. */
class AlbumAddPhotosMutation(
    private val albumService: AlbumService,
    private val albumId: Int,
    private val req: AlbumAddPhotosRequest,
    private val operatorId: Int?,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        // A null return from the service is the only signal that the album is missing; any
        // non-null value is wrapped in AlbumAddResponse as it is. operatorId may be null and is
        // passed through unchanged.
        val added = albumService.addPhotosToAlbum(albumId, req.photoIds, operatorId)
        val result = if (added != null) {
            MutationResponse(
                HttpStatusCode.OK,
                ledgerJson.encodeToJsonElement(AlbumAddResponse(added)),
            )
        } else {
            MutationResponse(
                HttpStatusCode.NotFound,
                context.call.problemJson(
                    HttpStatusCode.NotFound,
                    "album-not-found",
                    "Album $albumId not found",
                ),
            )
        }
        // Both branches build a MutationResponse, so the payload is always a JsonElement and both
        // are encoded with the same ledgerJson instance.
        return result.status to ledgerJson.encodeToString(JsonElement.serializer(), result.payload)
    }
}
