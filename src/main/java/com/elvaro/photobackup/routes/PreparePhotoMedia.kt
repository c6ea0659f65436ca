/*
 * Reads the current values out of the Ref boxes filled while parsing the upload and passes them,
 * with the temp file and root folder, to PhotoImporter.prepare.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.service.PhotoImporter
import com.elvaro.photobackup.service.PreparedMedia
import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun preparePhotoMedia(
    file: File,
    userId: Int,
    hash: Ref.ObjectRef<String?>,
    filename: Ref.ObjectRef<String?>,
    captureTime: Ref.ObjectRef<String?>,
    rootDir: File,
    altHash: Ref.ObjectRef<String?>,
): PreparedMedia {
    // allowMismatch is fixed to false on this path.
    return PhotoImporter.prepare(
        file = file,
        userId = userId,
        hash = hash.element,
        filename = filename.element,
        clientCaptureTime = captureTime.element,
        rootDir = rootDir,
        allowMismatch = false,
        clientAltHash = altHash.element,
    )
}
