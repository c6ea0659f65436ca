/*
 * Wraps one add-tag request as a deferred action. The constructor captures the photo, tag, owner
 * and call context, and invoke asks DbManager.addTagToPhoto to link them. Its Boolean result
 * becomes a status plus a JSON body string.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Associates tag [tagName] with photo [photoId]: 204 on success,
 * 404 with `photo-not-found` detail when the photo does not exist.
 */
class AddTagToPhotoMutation(
    private val photoId: Int?,
    private val tagName: String,
    private val owner: Int?,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val response: MutationResponse<JsonElement> =
            if (DbManager.addTagToPhoto(photoId, tagName, owner)) {
                // On success the body is still an empty JSON object, because the returned pair
                // always carries a body string even with 204.
                MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
            } else {
                // Every false result from addTagToPhoto is reported with the photo-not-found type.
                MutationResponse(
                    HttpStatusCode.NotFound,
                    context.call.problemJson(
                        HttpStatusCode.NotFound,
                        "photo-not-found",
                        "Photo $photoId not found",
                    ),
                )
            }
        // Both branches share this single encoding step, which turns the chosen JsonElement into
        // the string half of the pair.
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
