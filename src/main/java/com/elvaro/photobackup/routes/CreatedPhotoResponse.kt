/*
 * Builds the 201 Created reply for a staged upload: indexes the staged media, sets a Location
 * header to the new photo's id, and returns the status with the indexed PhotoDto encoded by
 * ledgerJson.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.model.PhotoDto
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.PhotoImporter
import com.elvaro.photobackup.service.PreparedMedia
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement

internal fun RoutingContext.createdPhotoResponse(prepared: PreparedMedia): Pair<HttpStatusCode, String> {
    // Callers must pass the Staged variant; any other PreparedMedia fails this cast.
    val indexed = PhotoImporter.index((prepared as PreparedMedia.Staged).media)
    call.response.headers.append(HttpHeaders.Location, "/api/v2/photos/${indexed.id}")
    val result = MutationResponse(
        HttpStatusCode.Created,
        ledgerJson.encodeToJsonElement(PhotoDto.serializer(), indexed),
    )
    return result.status to ledgerJson.encodeToString(JsonElement.serializer(), result.payload)
}
