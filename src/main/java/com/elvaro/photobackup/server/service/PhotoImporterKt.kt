@file:JvmName("PhotoImporterKt")

package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.db.NewPhoto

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
