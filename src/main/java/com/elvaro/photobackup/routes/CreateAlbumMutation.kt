/*
 * Creates an album for the request's owner under an already cleaned name and logs it. It answers
 * 201 with a Location header and the album as JSON text.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.AlbumCreateRequest
import com.elvaro.photobackup.model.AlbumDto
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement

class CreateAlbumMutation(
    private val request: AlbumCreateRequest,
    private val cleanName: String,
    private val context: RoutingContext,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        // A null result is not turned into an error response but throws IllegalStateException, so
        // the name and owner must be checked before invoke.
        val album = DbManager.createAlbum(request.ownerId, cleanName)
            ?: error("createAlbum returned null for a validated name and an existing profile")
        DbManager.logAction(request.ownerId, "CREATE_ALBUM", "Created album: $cleanName")
        // The header goes straight onto the call because the returned pair carries only status and
        // body.
        context.call.response.headers.append(HttpHeaders.Location, "/api/v2/albums/${album.id}")
        return MutationResponse(
            HttpStatusCode.Created,
            ledgerJson.encodeToJsonElement(AlbumDto.serializer(), album),
        ).let { it.status to ledgerJson.encodeToString(JsonElement.serializer(), it.payload) }
    }
}
