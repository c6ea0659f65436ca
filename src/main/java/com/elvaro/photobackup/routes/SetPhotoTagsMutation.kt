package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.PhotoTagsRequest
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Sets the full tag set of photo [photoId] for [owner]: normalizes the
 * requested tags (trimmed, lowercased, blanks dropped), diffs them against the
 * current `DbManager.getTagsForPhoto` set and applies the removals/additions.
 * Always 200 with the resulting tag list as a JSON array response.
 */
class SetPhotoTagsMutation(
    private val req: PhotoTagsRequest,
    private val photoId: Int?,
    private val owner: Int?,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        // For example, [" Beach", "beach", "  "] becomes {"beach"}. An empty list clears every tag
        // on the photo.
        val desired = req.tags
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
        // Stored tags are not normalized, so a stored "Beach" counts as different from "beach" and
        // is replaced by it.
        val current = DbManager.getTagsForPhoto(photoId, owner).toSet()

        // The results of these calls are ignored, so the response is 200 even when the photo is
        // missing.
        for (remove in current - desired) {
            DbManager.removeTagFromPhoto(photoId, remove, owner)
        }
        for (add in desired - current) {
            DbManager.addTagToPhoto(photoId, add, owner)
        }

        // The tags are read back rather than taken from desired, so the reply shows what the store
        // now holds.
        val updated = DbManager.getTagsForPhoto(photoId, owner)
        val response = MutationResponse(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(updated))
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
