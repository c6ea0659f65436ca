package com.elvaro.photobackup.routes

import com.elvaro.photobackup.service.filableCaptureTimeOrNull
import io.ktor.http.content.PartData
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.io.File
import kotlin.jvm.internal.Ref

/** Handles one multipart part: stores non-blank form fields and copies the file part into a temp file. */
internal suspend fun handlePhotoPart(
    part: PartData,
    hash: Ref.ObjectRef<String?>,
    altHash: Ref.ObjectRef<String?>,
    filename: Ref.ObjectRef<String?>,
    uploadedFile: Ref.ObjectRef<File?>,
    captureTime: Ref.ObjectRef<String?>,
) {
    try {
        when (part) {
            is PartData.FormItem -> when (part.name) {
                "hash" -> if (part.value.isNotBlank()) {
                    hash.element = part.value
                }
                "altHash" -> if (part.value.isNotBlank()) {
                    altHash.element = part.value
                }
                "filename" -> if (part.value.isNotBlank()) {
                    filename.element = part.value
                }
                "captureTime" -> filableCaptureTimeOrNull(part.value)?.let { captureTime.element = it }
            }

            is PartData.FileItem -> {
                // The file part's own name wins over a "filename" form field seen earlier. If the
                // part has no name, the field's value is kept, and with neither the upload is named
                // "uploaded_photo.jpg". A "filename" field arriving after the file part overwrites
                // the name again.
                filename.element = part.originalFileName ?: filename.element ?: "uploaded_photo.jpg"
                // Each character outside letters, digits, '.', '_' and '-' becomes '_', e.g.
                // "my photo(1).jpg" -> "my_photo_1_.jpg".
                val safeName = filename.element!!.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                val temp = File.createTempFile("upload_", "_$safeName")
                // Set before copying, so the caller holds the temp file even if the copy throws.
                uploadedFile.element = temp
                part.provider().copyAndClose(temp.writeChannel())
            }

            else -> Unit
        }
    } finally {
        // Runs on every path, including a failed copy.
        part.release()
    }
}
