/*
 * Runs a photo update as a callable that returns an HTTP status paired with a JSON body string.
 * The service's outcome picks the branch. On success the body is the updated photo encoded as a
 * PhotoDto. On not-found or forbidden, a problem body is built through the call held by the
 * routing context. Every branch fills a MutationResponse, whose payload is then encoded once to
 * text with ledgerJson.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.PhotoDto
import com.elvaro.photobackup.communication.model.PhotoUpdateRequest
import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.MediaService
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.PhotoUpdateOutcome
import com.elvaro.photobackup.server.service.ledgerJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

import java.io.File

import kotlinx.serialization.json.JsonElement

class PhotoUpdateMutation(
    private val mediaService: MediaService,
    private val photoId: Int,
    private val req: PhotoUpdateRequest,
    private val rootDir: File,
    private val operatorId: Int?,
    private val routingContext: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {

    override fun invoke(): Pair<HttpStatusCode, String> {
        // Capture time and the trashed flag come straight from the request, and a null operatorId
        // is passed on unchanged.
        val response = when (val outcome = mediaService.updatePhoto(photoId, req.captureTime, req.trashed, rootDir, operatorId)) {
            is PhotoUpdateOutcome.Success -> MutationResponse(
                HttpStatusCode.OK,
                ledgerJson.encodeToJsonElement(PhotoDto.serializer(), outcome.photo),
            )
            PhotoUpdateOutcome.NotFound -> MutationResponse(
                HttpStatusCode.NotFound,
                routingContext.call.problemJson(
                    HttpStatusCode.NotFound,
                    "photo-not-found",
                    "Photo $photoId not found",
                ),
            )
            PhotoUpdateOutcome.Forbidden -> MutationResponse(
                HttpStatusCode.Forbidden,
                routingContext.call.problemJson(
                    HttpStatusCode.Forbidden,
                    "forbidden",
                    "Only the photo owner can modify or delete this photo",
                ),
            )
        }
        // Encoding the JsonElement to a string here gives every branch the same Pair shape.
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
