/*
 * Classifies a filename as supported media by its lowercased extension; video extensions are also
 * merged into the supported set.
 */
package com.elvaro.photobackup.server.util

object MediaTypes {
    val VIDEO_EXTENSIONS: Set<String> =
        setOf("mp4", "mov", "mkv", "avi", "3gp", "webm")

    val SUPPORTED_EXTENSIONS: Set<String> =
        setOf("jpg", "jpeg", "png") + VIDEO_EXTENSIONS

    fun isMedia(filename: String): Boolean {
        // A name without a dot gives an empty extension, which matches nothing; "a.JPG" becomes
        // "jpg".
        val ext = filename.substringAfterLast('.', "").lowercase()
        return ext in SUPPORTED_EXTENSIONS
    }
}
