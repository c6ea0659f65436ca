/*
 * Wraps one tag rename as a deferred action. invoke calls DbManager.renameTag with the old name,
 * the name from the request body and the owner, then maps the returned TagUpdateOutcome to a
 * status and JSON payload. Renamed becomes 200 carrying the outcome's name and merged values.
 * NotFound becomes a 404 problem, and Rejected a 422 problem whose detail is the outcome's reason.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.db.TagUpdateOutcome
import com.elvaro.photobackup.model.TagRenameRequest
import com.elvaro.photobackup.model.TagRenameResultDto
import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement

/**
 * Renames the tag [tagName] to the requested name via [DbManager.renameTag]:
 * 200 with a [TagRenameResultDto] on success, 404 when the tag does not exist,
 * and 422 with `reserved-tag` detail when the rename is rejected.
 */
class RenameTagMutation(
    private val tagName: String,
    private val req: TagRenameRequest,
    private val owner: Int?,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        // The when is used as a value and has no else branch, so each outcome must have its own
        // branch. A new outcome type will not compile until it is handled here.
        val response: MutationResponse<JsonElement> =
            when (val outcome = DbManager.renameTag(tagName, req.name, owner)) {
                is TagUpdateOutcome.Renamed ->
                    MutationResponse(
                        HttpStatusCode.OK,
                        ledgerJson.encodeToJsonElement(
                            TagRenameResultDto.serializer(),
                            TagRenameResultDto(outcome.name, outcome.merged),
                        ),
                    )
                // NotFound is matched by equality, not with is, so it carries no data. The detail
                // therefore uses the requested old name and owner.
                TagUpdateOutcome.NotFound ->
                    MutationResponse(
                        HttpStatusCode.NotFound,
                        context.call.problemJson(
                            HttpStatusCode.NotFound,
                            "tag-not-found",
                            "Tag '$tagName' not found for profile $owner",
                        ),
                    )
                is TagUpdateOutcome.Rejected ->
                    MutationResponse(
                        HttpStatusCode.UnprocessableEntity,
                        context.call.problemJson(
                            HttpStatusCode.UnprocessableEntity,
                            "reserved-tag",
                            outcome.reason,
                        ),
                    )
            }
        // The string is only encoded after an outcome is chosen, so every branch shares the same
        // serializer.
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
