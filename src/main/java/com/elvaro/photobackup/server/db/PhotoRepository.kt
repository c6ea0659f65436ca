/*
 * Defines the storage contract for photos and turns database rows or newly inserted records into
 * the PhotoDto sent to clients. Both toPhotoDto builders fill the same fields. Both take owner
 * details from a separate PhotoOwner, which photoOwner reads from Users columns. Both derive the
 * thumbnail, content and screen URLs from the photo id, so the two builders must be changed
 * together.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.PhotoDto
import org.jetbrains.exposed.v1.core.ResultRow

interface PhotoRepository {
    fun checkHashes(hashes: List<String>, userIdVal: Int): List<String>
    fun findByEitherHash(userIdVal: Int, hashes: List<String>): PhotoDto?
    fun insertPhoto(photo: NewPhoto): PhotoDto
    fun getPhotoIds(userIdVal: Int): List<Int>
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

const val MEDIA_TYPE_PHOTOS = "photos"

const val MEDIA_TYPE_VIDEOS = "videos"

/**
 * Reads only Photos columns, so tags and owner must be supplied by the caller. The filename sent
 * is the original upload name, which may be null, not the stored filename. For id 42 the thumbnail
 * URL is /api/v2/photos/42/thumbnail.
 */
fun ResultRow.toPhotoDto(tagsList: List<String>, owner: PhotoOwner): PhotoDto {
    val id = this[Photos.id].value
    return PhotoDto(
        id = id,
        ownerId = owner.id,
        ownerName = owner.displayName,
        filename = this[Photos.originalFilename],
        fileSize = this[Photos.fileSize],
        sha256 = this[Photos.sha256],
        captureTime = this[Photos.captureTime],
        uploadTime = this[Photos.uploadTime],
        latitude = this[Photos.latitude],
        longitude = this[Photos.longitude],
        locationName = this[Photos.locationName],
        cameraModel = this[Photos.cameraModel],
        tags = tagsList,
        thumbnailUrl = "/api/v2/photos/$id/thumbnail",
        contentUrl = "/api/v2/photos/$id/content",
        screenUrl = "/api/v2/photos/$id/screen",
        isVideo = this[Photos.isVideo],
        isTrashed = this[Photos.isTrashed],
        trashedAt = this[Photos.trashedAt],
    )
}

/**
 * Needs a row that carries Users columns, for example from a query joined with Users.
 */
fun ResultRow.photoOwner(): PhotoOwner = PhotoOwner(this[Users.id].value, this[Users.displayName])

/**
 * Builds the result for a photo that has just been inserted: it has no tags and is not trashed,
 * and the upload time is passed in rather than read back.
 */
fun NewPhoto.toPhotoDto(photoId: Int, owner: PhotoOwner, uploadTime: String): PhotoDto {
    return PhotoDto(
        id = photoId,
        ownerId = owner.id,
        ownerName = owner.displayName,
        filename = originalFilename,
        fileSize = fileSize,
        sha256 = sha256,
        captureTime = captureTime,
        uploadTime = uploadTime,
        latitude = latitude,
        longitude = longitude,
        locationName = locationName,
        cameraModel = cameraModel,
        tags = emptyList(),
        thumbnailUrl = "/api/v2/photos/$photoId/thumbnail",
        contentUrl = "/api/v2/photos/$photoId/content",
        screenUrl = "/api/v2/photos/$photoId/screen",
        isVideo = isVideo,
        isTrashed = false,
        trashedAt = null,
    )
}
