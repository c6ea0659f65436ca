/*
 * Applies a rename, a cover change or both to an album and maps the three outcomes of
 * DbManager.updateAlbum to a status and JSON text: 200 with the album, a 404 problem, or a 422
 * problem with one field error. On success it logs what changed and then reads the album again for
 * the operator, so the returned album is the operator's view.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.AlbumUpdateOutcome
import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.AlbumDto
import com.elvaro.photobackup.model.AlbumUpdateRequest
import com.elvaro.photobackup.model.FieldError
import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement

class UpdateAlbumMutation(
    private val idParam: Int?,
    private val request: AlbumUpdateRequest,
    private val operatorId: Int?,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        // A Rejected outcome supplies its type and reason to the problem itself and, together with
        // its field, to the single FieldError entry.
        val operationResponse = when (val outcome = DbManager.updateAlbum(idParam, request.name, request.coverPhotoId)) {
            is AlbumUpdateOutcome.Updated -> {
                // The log text lists only the parts that changed, joined by commas: a rename to
                // Trips plus cover photo 7 gives "renamed to 'Trips', cover set to photo 7", and
                // with neither flag set it is empty.
                val changes = buildList {
                    if (outcome.renamed) add("renamed to '${outcome.album.name}'")
                    if (outcome.coverChanged) add("cover set to photo ${outcome.album.coverPhotoId}")
                }.joinToString(", ")
                DbManager.logAction(operatorId, "UPDATE_ALBUM", "Album ${outcome.album.id} $changes")
                // Re-read the album as the operator sees it; fall back to the updated album if the re-read finds nothing.
                val result = DbManager.getAlbum(idParam, operatorId) ?: outcome.album
                MutationResponse(
                    HttpStatusCode.OK,
                    ledgerJson.encodeToJsonElement(AlbumDto.serializer(), result),
                )
            }
            AlbumUpdateOutcome.NotFound ->
                MutationResponse(
                    HttpStatusCode.NotFound,
                    context.call.problemJson(HttpStatusCode.NotFound, "album-not-found", "Album $idParam not found"),
                )
            is AlbumUpdateOutcome.Rejected ->
                MutationResponse(
                    HttpStatusCode.UnprocessableEntity,
                    context.call.problemJson(
                        HttpStatusCode.UnprocessableEntity,
                        outcome.type,
                        outcome.reason,
                        errors = listOf(FieldError(outcome.field, outcome.type, outcome.reason)),
                    ),
                )
        }
        // All three branches end in the same status-and-string pair that the other mutations
        // return.
        return operationResponse.status to ledgerJson.encodeToString(JsonElement.serializer(), operationResponse.payload)
    }
}
