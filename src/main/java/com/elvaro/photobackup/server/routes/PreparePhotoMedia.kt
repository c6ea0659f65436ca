package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.service.PhotoImporter
import com.elvaro.photobackup.server.service.PreparedMedia
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Prepares the uploaded file for indexing from the values collected from the multipart parts.
 */
internal suspend fun preparePhotoMedia(
    photoImporter: PhotoImporter,
    file: File,
    owner: Int,
    hash: Ref.ObjectRef<String?>,
    filename: Ref.ObjectRef<String>,
    captureTime: Ref.ObjectRef<String?>,
    rootDir: File,
    altHash: Ref.ObjectRef<String?>,
): PreparedMedia = photoImporter.prepare(
    file = file,
    userId = owner,
    sha256Val = hash.element.orEmpty(),
    originalFilename = filename.element,
    captureTimeHeader = captureTime.element,
    rootDir = rootDir,
    fallbackToNow = false,
    altSha256Val = altHash.element,
)
