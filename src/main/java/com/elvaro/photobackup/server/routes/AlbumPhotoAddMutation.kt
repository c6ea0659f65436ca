/*
 * Adds one photo to an album and maps the service's three outcomes to an HTTP status and JSON
 * text. Like the add-photos mutation, it is a zero-argument function that holds everything it
 * needs, so invoking it makes the service call and returns the pair. The two not-found cases both
 * give 404 and differ only in the problem type and the id named in the message.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.AlbumPhotoAddOutcome
import com.elvaro.photobackup.server.service.AlbumService
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

/** Mutation for the single-photo album PUT route; yields the status and the JSON-encoded payload. */
class AlbumPhotoAddMutation(
    private val albumService: AlbumService,
    private val albumId: Int,
    private val photoId: Int,
    private val operatorId: Int?,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val result =
            when (albumService.addPhotoToAlbum(albumId, photoId, operatorId)) {
                // Success answers 204 yet still builds a payload: an empty string-to-string map
                // encodes to an empty JSON object, so the text returned is "{}", because
                // MutationResponse needs a JsonElement.
                AlbumPhotoAddOutcome.Success ->
                    MutationResponse(
                        HttpStatusCode.NoContent,
                        ledgerJson.encodeToJsonElement(MapSerializer(String.serializer(), String.serializer()), emptyMap()),
                    )
                // For example, a missing album 7 gives problem type album-not-found with the
                // message "Album 7 not found".
                AlbumPhotoAddOutcome.AlbumNotFound ->
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        context.call.problemJson(
                            HttpStatusCode.NotFound,
                            "album-not-found",
                            "Album $albumId not found",
                        ),
                    )
                // A distinct problem type lets a client tell from the type alone whether the album
                // id or the photo id was not found.
                AlbumPhotoAddOutcome.PhotoNotFound ->
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        context.call.problemJson(
                            HttpStatusCode.NotFound,
                            "photo-not-found",
                            "Photo $photoId not found",
                        ),
                    )
            }
        // Success and problem payloads share this one encoding step, so both come out as text from
        // ledgerJson.
        return result.status to ledgerJson.encodeToString(JsonElement.serializer(), result.payload)
    }
}
