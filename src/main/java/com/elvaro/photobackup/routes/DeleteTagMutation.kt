/*
 * Wraps one tag deletion as a deferred action. invoke calls DbManager.deleteTag with the captured
 * name and owner. A true result becomes 204 with an empty JSON object, and a false result becomes
 * a 404 problem body.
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
 * Deletes the tag [tagName]. 204 on success, 404 with `tag-not-found`
 * detail when the tag is unknown.
 */
class DeleteTagMutation(
    private val tagName: String,
    private val owner: Int?,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val response: MutationResponse<JsonElement> =
            if (DbManager.deleteTag(tagName, owner)) {
                // The empty object gives the success branch a payload of the same JsonElement type
                // as the problem branch, so one encoding step serves both.
                MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
            } else {
                // Both values are put into the detail text as given, so a null owner appears in
                // the message as null.
                MutationResponse(
                    HttpStatusCode.NotFound,
                    context.call.problemJson(
                        HttpStatusCode.NotFound,
                        "tag-not-found",
                        "Tag '$tagName' not found for profile $owner",
                    ),
                )
            }
        // The status and the encoded payload are returned together and are not written to the call
        // here.
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
