/*
 * Turns staged upload media into an indexed photo and a 201 reply, pointing the Location header at
 * the new photo's id and returning the status with its JSON body as text.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.PhotoImporter
import com.elvaro.photobackup.server.service.PreparedMedia
import com.elvaro.photobackup.server.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Indexes the staged media in [prepared], sets the Location header of the new photo,
 * and builds the 201 creation response.
 */
internal fun RoutingContext.indexPhotoAndRespond(
    photoImporter: PhotoImporter,
    prepared: PreparedMedia,
): Pair<HttpStatusCode, String> {
    // Callers must pass the Staged variant, because any other PreparedMedia makes this cast throw
    // before anything is indexed.
    val created = photoImporter.index((prepared as PreparedMedia.Staged).media)
    call.response.headers.append("Location", "/api/v2/photos/${created.id}")
    val resp = MutationResponse(HttpStatusCode.Created, ledgerJson.encodeToJsonElement(created))
    return resp.status to ledgerJson.encodeToString(JsonElement.serializer(), resp.payload)
}
