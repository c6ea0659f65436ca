/*
 * Declares the trash lifecycle for photos: soft-deleting, restoring, listing a user's trashed
 * photos, and permanent deletion of one photo, a user's whole trash, or photos past a retention
 * period.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.PhotoDto
import java.io.File

interface TrashService {

    fun moveToTrash(photoIdVal: Int, operatorId: Int?): Boolean

    fun trashPhoto(photoIdVal: Int, operatorId: Int?): TrashPhotoOutcome

    fun restoreFromTrash(photoIdVal: Int, operatorId: Int?): Boolean


    fun getTrashPhotos(userIdVal: Int): List<PhotoDto>


    /**
     * auditAction and bySystem have defaults, so callers override them only for non-default
     * deletions.
     */
    fun permanentlyDeletePhoto(
        photoIdVal: Int,
        rootDir: File,
        operatorId: Int?,
        auditAction: String = "DELETE_PERMANENT",
        bySystem: Boolean = false
    ): PermanentDeleteOutcome

    fun emptyTrash(userIdVal: Int, rootDir: File, operatorId: Int?): Int
    /**
     * retentionDays defaults to 30 when the caller omits it.
     */
    fun purgeExpiredTrash(rootDir: File, retentionDays: Long = 30): Int
}
