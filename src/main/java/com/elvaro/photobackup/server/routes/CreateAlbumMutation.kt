/*
 * Runs an album creation and turns its outcome into an HTTP status plus a JSON body string. The
 * class is a zero-argument function, so a caller can hold it and invoke it later. Each invoke
 * calls createAlbum again with the request's owner id and the name passed in as cleanName.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.AlbumCreateRequest
import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.AlbumCreateOutcome
import com.elvaro.photobackup.server.service.AlbumService
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.ledgerJson
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

class CreateAlbumMutation(
    private val albumService: AlbumService,
    private val req: AlbumCreateRequest,
    private val cleanName: String,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val response: MutationResponse<JsonElement> = when (val outcome = albumService.createAlbum(req.ownerId, cleanName)) {
            is AlbumCreateOutcome.Created -> {
                // The Location header is set on the live response as a side effect and is not
                // carried in the returned pair; an album with id 7 gives /api/v2/albums/7.
                context.call.response.headers.append(HttpHeaders.Location, "/api/v2/albums/${outcome.album.id}")
                MutationResponse(
                    HttpStatusCode.Created,
                    ledgerJson.encodeToJsonElement(outcome.album),
                )
            }
            AlbumCreateOutcome.ProfileNotFound -> MutationResponse(
                HttpStatusCode.NotFound,
                context.call.problemJson(
                    HttpStatusCode.NotFound,
                    "profile-not-found",
                    "Profile ${req.ownerId} does not exist",
                ),
            )
        }
        // Both branches first build a JsonElement, so one encodeToString call serializes created
        // albums and problem bodies alike.
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
