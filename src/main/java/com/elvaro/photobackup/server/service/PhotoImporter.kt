/*
 * Declares the photo import entry points. importPhoto takes an uploaded file, its SHA-256, an
 * optional alternate hash and a capture-time header, and returns a PhotoDto. prepare accepts the
 * same inputs and returns PreparedMedia, and index turns StagedMedia into a PhotoDto. toNewPhoto
 * builds the database row with positional arguments, so their order has to match the NewPhoto
 * constructor.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.PhotoDto
import com.elvaro.photobackup.server.db.NewPhoto
import java.io.File

/**
 * Entry points of the photo import pipeline.
 */
interface PhotoImporter {
    fun importPhoto(
        file: File,
        userId: Int,
        sha256Val: String,
        originalFilename: String,
        captureTimeHeader: String?,
        rootDir: File,
        fallbackToNow: Boolean = false,
        altSha256Val: String? = null,
    ): PhotoDto

    /**
     * Takes the same parameters and defaults as importPhoto, with fallbackToNow false and
     * altSha256Val null.
     */
    fun prepare(
        file: File,
        userId: Int,
        sha256Val: String,
        originalFilename: String,
        captureTimeHeader: String?,
        rootDir: File,
        fallbackToNow: Boolean = false,
        altSha256Val: String? = null,
    ): PreparedMedia

    fun index(media: StagedMedia): PhotoDto
}

/** Builds the database row for staged media; a blank original filename is stored as null. */
internal fun StagedMedia.toNewPhoto(): NewPhoto = NewPhoto(
    userId,
    storageName,
    relativePath,
    fileSize,
    sha256,
    captureTime,
    exif.latitude,
    exif.longitude,
    exif.locationName,
    exif.cameraModel,
    isVideo,
    altSha256,
    originalFilename.ifBlank { null },
)
