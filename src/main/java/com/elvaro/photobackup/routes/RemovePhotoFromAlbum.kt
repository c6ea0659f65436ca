/*
 * Wraps one album-removal request as a callable. It passes the three nullable ids to DbManager,
 * then returns 204 with an empty body.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager

import io.ktor.http.HttpStatusCode

class RemovePhotoFromAlbum(
    private val albumId: Int?,
    private val photoId: Int?,
    private val operatorId: Int?
) : () -> Pair<HttpStatusCode, String> {

    override fun invoke(): Pair<HttpStatusCode, String> {
        DbManager.removePhotoFromAlbum(albumId, photoId, operatorId)
        return HttpStatusCode.NoContent to ""
    }
}
