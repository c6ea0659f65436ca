package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.PhotoDto

/**
 * Photo trash operations; a photo's trashed flag and trashedAt are written together.
 */
interface TrashRepository {
    /** Lists the user's photos currently in the trash. */
    fun getTrashPhotos(userIdVal: Int): List<PhotoDto>

    /** Sets the trash state together with `trashedAt`. */
    fun setTrashStatus(photoIdVal: Int, isTrashed: Boolean, trashedAt: String?): Boolean

    /** Removes the photo's database row. */
    fun deletePhotoRow(photoIdVal: Int): Boolean
}
