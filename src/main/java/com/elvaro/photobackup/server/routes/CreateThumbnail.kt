package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.util.ImageUtils

import java.io.File

/**
 * Writes a thumbnail of [rawFile] to [thumbFile] using the default thumbnail size.
 */
internal fun createThumbnail(rawFile: File, thumbFile: File) {
    // No size is passed; ImageUtils applies its default.
    ImageUtils.generateThumbnail(rawFile, thumbFile)
}
