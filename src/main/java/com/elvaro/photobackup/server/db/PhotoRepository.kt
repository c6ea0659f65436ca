package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.PhotoDto

/**
 * Photo and user ids are the Int keys of the Photos and Users tables.
 */
interface PhotoRepository {
    fun checkHashes(hashes: List<String>, userIdVal: Int): List<String>
    fun findByEitherHash(userIdVal: Int, hashes: List<String>): PhotoDto?
    fun insertPhoto(photo: NewPhoto): PhotoDto
    fun getPhotoIds(userIdVal: Int): List<Int>
    /**
     * Nullable result, so callers must handle a photo id with no file location.
     */
    fun fileLocation(photoIdVal: Int): PhotoFileLocation?
    fun getPhotoById(photoIdVal: Int, viewerId: Int? = null, includeTrashed: Boolean = false): PhotoDto?
    fun getPhotoByFilename(
        userIdVal: Int,
        filenameVal: String,
        viewerId: Int? = null,
    ): PhotoDto?
    fun updatePhotoDateTime(
        photoIdVal: Int,
        captureTimeVal: String,
        filepathVal: String,
    ): Boolean
}
