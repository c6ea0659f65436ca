/*
 * Applies a partial photo update. After confirming the photo exists, it changes trash state and
 * capture time as requested and answers 200 with the record read back afterward; otherwise it
 * answers 404 with a problem body. invoke returns the status and serialized JSON for the caller to
 * send.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.PhotoDto
import com.elvaro.photobackup.model.PhotoUpdateRequest
import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ledgerJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

import java.io.File

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

/** PATCH /photos/{photoId}: 404 when missing, else apply the requested trash and date-time changes. */
internal class UpdatePhotoResponse(
    private val idParam: Int,
    private val context: RoutingContext,
    private val req: PhotoUpdateRequest,
    private val operatorId: Int,
    private val rootDir: File,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val response = if (DbManager.photoFileLocation(idParam) == null) {
            MutationResponse(
                HttpStatusCode.NotFound,
                context.call.problemJson(
                    HttpStatusCode.NotFound,
                    "photo-not-found",
                    "Photo $idParam not found",
                ),
            )
        } else {
            // A null trashed leaves trash state alone, true trashes and false restores, and the
            // Boolean results of either call are not checked.
            req.trashed?.let { want ->
                if (want) DbManager.moveToTrash(idParam, operatorId) else DbManager.restoreFromTrash(idParam, operatorId)
            }
            req.captureTime?.let { DbManager.updatePhotoDateTime(idParam, it, rootDir, operatorId) }
            // The record is re-read after both changes. The nullable serializer lets a null result
            // encode as JSON null while the status stays 200.
            MutationResponse(
                HttpStatusCode.OK,
                ledgerJson.encodeToJsonElement(PhotoDto.serializer().nullable, DbManager.getPhotoRecord(idParam, operatorId)),
            )
        }
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
