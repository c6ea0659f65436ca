/*
 * Adds a list of photos to an album as a callable that yields a status and JSON text. It inserts
 * through DbManager, logs only when the count is positive, and reports the count back.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.AlbumAddPhotosRequest
import com.elvaro.photobackup.model.AlbumAddResponse
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonElement

class AddPhotosToAlbumMutation(
    private val idParam: Int?,
    private val request: AlbumAddPhotosRequest,
    private val operatorId: Int?,
    private val albumName: String,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val added = DbManager.addPhotosToAlbum(idParam, request.photoIds)
        if (added > 0) DbManager.logAction(operatorId, "ADD_TO_ALBUM", "Added $added photos/videos to album: $albumName")
        // The count becomes a JSON tree and then a string, so the 200 body reports it even when it
        // is 0.
        return MutationResponse(
            HttpStatusCode.OK,
            ledgerJson.encodeToJsonElement(AlbumAddResponse.serializer(), AlbumAddResponse(added)),
        ).let { it.status to ledgerJson.encodeToString(JsonElement.serializer(), it.payload) }
    }
}
