package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.service.filableCaptureTimeOrNull
import io.ktor.http.content.PartData
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Handles a single multipart [part] during photo upload.
 *
 * [hash], [altHash], [filename], [uploadedFile], and [captureTime] are [Ref] holders
 * so the lambda can mutate them and the caller reads the accumulated values after all parts
 * are consumed.
 */
internal suspend fun handlePhotoPart(
    part: PartData,
    hash: Ref.ObjectRef<String?>,
    altHash: Ref.ObjectRef<String?>,
    filename: Ref.ObjectRef<String>,
    uploadedFile: Ref.ObjectRef<File?>,
    captureTime: Ref.ObjectRef<String?>,
) {
    // The part is released in the finally block even when parsing or copying throws, so its
    // resources are freed on every path.
    try {
        when (part) {
            is PartData.FormItem -> {
                // Unknown field names are ignored, and a blank value keeps whatever an earlier
                // part set.
                when (part.name) {
                    "hash" -> if (part.value.isNotBlank()) hash.element = part.value
                    "altHash" -> if (part.value.isNotBlank()) altHash.element = part.value
                    "filename" -> if (part.value.isNotBlank()) filename.element = part.value
                    "captureTime" -> filableCaptureTimeOrNull(part.value)?.let { captureTime.element = it }
                }
            }

            is PartData.FileItem -> {
                // The filename form field is only used as a fallback if it arrived before the file
                // part.
                val partFileName = part.originalFileName ?: filename.element
                filename.element = partFileName
                // Stream the upload straight to a temp file whose suffix is the sanitized file name.
                val tempFile = File.createTempFile("upload_", "_" + partFileName.replace(Regex("[^a-zA-Z0-9._-]"), "_"))
                // The file is stored before copying, so the caller still holds it if the copy
                // fails. Only the last file part is kept: an earlier part's temp file is deleted.
                uploadedFile.element?.delete()
                uploadedFile.element = tempFile
                part.provider().copyAndClose(tempFile.writeChannel())
            }

            else -> Unit
        }
    } finally {
        part.dispose()
    }
}
