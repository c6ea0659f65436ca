/*
 * Runs an album update and maps each of its three outcomes to an HTTP status and a JSON body
 * string. The request's name and coverPhotoId are passed to updateAlbum as they are, together with
 * the album id and the optional operator id. An updated album goes out with 200, an unknown album
 * with 404, and a rejected change with 422 carrying one field error.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.error.FieldError
import com.elvaro.photobackup.communication.model.AlbumUpdateRequest
import com.elvaro.photobackup.server.db.AlbumUpdateOutcome
import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.AlbumService
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

class UpdateAlbumMutation(
    private val albumService: AlbumService,
    private val id: Int,
    private val req: AlbumUpdateRequest,
    private val operatorId: Int?,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        // For Rejected, the outcome's type serves as both the problem type and the field error's
        // type, and its reason serves as both the detail and the field message, so the top-level
        // problem and its single error entry repeat the same text.
        val response: MutationResponse<JsonElement> = when (val outcome = albumService.updateAlbum(id, req.name, req.coverPhotoId, operatorId)) {
            is AlbumUpdateOutcome.Updated -> MutationResponse(
                HttpStatusCode.OK,
                ledgerJson.encodeToJsonElement(outcome.album),
            )
            // An unknown id arrives here as the album-not-found problem.
            AlbumUpdateOutcome.NotFound -> MutationResponse(
                HttpStatusCode.NotFound,
                context.call.problemJson(
                    HttpStatusCode.NotFound,
                    "album-not-found",
                    "Album $id not found"
                ),
            )
            is AlbumUpdateOutcome.Rejected -> MutationResponse(
                HttpStatusCode.UnprocessableEntity,
                context.call.problemJson(
                    HttpStatusCode.UnprocessableEntity,
                    outcome.type, outcome.reason, errors = listOf(FieldError(outcome.field, outcome.type, outcome.reason)),
                ),
            )
        }
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
