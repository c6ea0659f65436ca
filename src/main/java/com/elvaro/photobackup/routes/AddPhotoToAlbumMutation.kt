/*
 * Wraps adding one photo to an album as a callable that yields a status and body; the result is
 * always 204 with an empty body.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import io.ktor.http.HttpStatusCode

class AddPhotoToAlbumMutation(
    private val albumIdParam: Int?,
    private val photoIdParam: Int?,
    private val operatorId: Int?,
    private val albumName: String,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val added = DbManager.addPhotosToAlbum(albumIdParam, listOf(photoIdParam))
        // The action is logged only when the returned count is above zero.
        if (added > 0) DbManager.logAction(operatorId, "ADD_TO_ALBUM", "Added photo $photoIdParam to album: $albumName")
        return HttpStatusCode.NoContent to ""
    }
}
