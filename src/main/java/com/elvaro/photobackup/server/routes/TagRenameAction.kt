/*
 * Renames a tag within one owner profile as a deferred operation: invoking the function object
 * calls renameTag with the current name from tagName and the new name from req.name. Each of the
 * three outcomes becomes a status and JSON payload, 200 with a rename result, 404 for an unknown
 * tag or 422 for a rejected rename, and the payload is encoded to a string for the caller.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.TagRenameRequest
import com.elvaro.photobackup.communication.model.TagRenameResultDto
import com.elvaro.photobackup.server.db.TagUpdateOutcome
import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.TagService
import com.elvaro.photobackup.server.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement

internal fun renameTagAction(
    tagService: TagService,
    tagName: String,
    req: TagRenameRequest,
    owner: Int,
    context: RoutingContext,
): () -> Pair<HttpStatusCode, String> = TagRenameAction(tagService, tagName, req, owner, context)

/**
 * Unlike the other tag actions this class is internal, so code in the module can construct it
 * directly without going through the factory.
 */
internal class TagRenameAction(
    private val tagService: TagService,
    private val tagName: String,
    private val req: TagRenameRequest,
    private val owner: Int,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        // Renamed fills the result DTO with the name and merged value from the outcome as given,
        // while Rejected answers 422 with code reserved-tag and outcome.reason as the detail text;
        // the when has no else, so a new outcome case must be handled here before it compiles.
        val response =
            when (
                val outcome = tagService.renameTag(tagName, req.name, owner)
            ) {
                is TagUpdateOutcome.Renamed ->
                    MutationResponse(
                        HttpStatusCode.OK,
                        ledgerJson.encodeToJsonElement(
                            TagRenameResultDto.serializer(),
                            TagRenameResultDto(outcome.name, outcome.merged),
                        ),
                    )
                // NotFound is matched by equality, so it is a single object.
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
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
