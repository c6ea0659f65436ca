/*
 * Imports a user's photo or video in two phases. prepare looks up the content hash and returns any
 * existing record. Otherwise it reads EXIF, picks a capture time, copies the file into a
 * date-based folder under the user's storage and writes a thumbnail, returning staged metadata.
 * index inserts that metadata as a row and adds location and camera tags. importPhoto runs both in
 * order; callers that use prepare directly must pass a Staged result to index themselves, because
 * prepare writes files but no row.
 */
package com.elvaro.photobackup.service

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.PhotoDto
import com.elvaro.photobackup.util.ExifParser
import com.elvaro.photobackup.util.ImageUtils
import com.elvaro.photobackup.util.MediaTypes
import java.io.File
import java.time.Instant
import org.slf4j.LoggerFactory

object PhotoImporter {
    private val logger = LoggerFactory.getLogger(PhotoImporter::class.java)

    /**
     * A repeat upload whose hash or alternative hash is already known returns the stored record
     * without copying, thumbnailing or inserting anything.
     */
    fun importPhoto(
        file: File,
        userId: Int,
        sha256Val: String,
        originalFilename: String,
        captureTimeHeader: String?,
        rootDir: File,
        fallbackToNow: Boolean = false,
        altSha256Val: String? = null
    ): PhotoDto {
        val prepared = prepare(
            file,
            userId,
            sha256Val,
            originalFilename,
            captureTimeHeader,
            rootDir,
            fallbackToNow,
            altSha256Val
        )

        return when (prepared) {
            is PreparedMedia.Recognised -> prepared.photo
            is PreparedMedia.Staged -> index(prepared.media)
        }
    }

    /**
     * Reads EXIF data, generates thumbnails, and copies to the user's directory.
     * Does NOT insert into the database.
     */
    fun prepare(
        file: File,
        userId: Int,
        sha256Val: String,
        originalFilename: String,
        captureTimeHeader: String?,
        rootDir: File,
        fallbackToNow: Boolean = false,
        altSha256Val: String? = null
    ): PreparedMedia {
        // A blank sha256Val makes the hash come from the file contents. A non-blank value is used
        // as given and is not checked against the file.
        val actualSha256 = if (sha256Val.isNotBlank()) sha256Val else ImageUtils.calculateSha256(file)

        logger.info("Importing photo/video: originalName={}, profile={}, sha256={}", originalFilename, userId, actualSha256)

        // Check if either the computed SHA-256 or the alternative SHA-256 supplied by the caller
        // already exists for this user.
        val candidateHashes = listOfNotNull(
            actualSha256,
            altSha256Val?.takeIf { it != actualSha256 }
        )
        // A match on either hash ends the import here, before any folder is created or any file is
        // written.
        val existing = DbManager.findPhotoByEitherHash(userId, candidateHashes)
        if (existing != null) {
            logger.info("Photo hash {} already exists for profile {}; returning existing record.", actualSha256, userId)
            return PreparedMedia.Recognised(existing)
        }

        // Read EXIF metadata
        val exif = ExifParser.parse(file)

        // Determine capture time: EXIF first, then the supplied header, then a date parsed
        // out of the filename.
        val parsedTime = exif.captureTime
            ?: captureTimeHeader
            ?: ExifParser.extractDateFromFilename(originalFilename)
        // Blank text or the literal string "null" counts as no time. With fallbackToNow the
        // current Instant is used in its ISO-8601 text form; otherwise the time stays null and the
        // file goes to the unsorted folder.
        val finalCaptureTime = parsedTime?.takeIf { it.isNotBlank() && it != "null" }
            ?: if (fallbackToNow) Instant.now().toString() else null

        // The extension is lowercased, and a name without one gets "jpg". The stored name is the
        // hash plus the extension, so identical content with the same extension always lands in
        // the same file name.
        val ext = File(originalFilename).extension.lowercase().ifBlank { "jpg" }
        val targetName = "$actualSha256.$ext"

        val targetSubPath: String
        if (!finalCaptureTime.isNullOrBlank() && finalCaptureTime != "null") {
            // Year, month and day are cut at fixed positions 0–3, 5–6 and 8–9, which assumes a
            // year-month-day layout with one-character separators. A 7-character time gives
            // year/month/unsorted.
            val year = finalCaptureTime.take(4).ifEmpty { "unsorted" }
            val month = if (finalCaptureTime.length >= 7) finalCaptureTime.substring(5, 7) else "unsorted"
            val day = if (finalCaptureTime.length >= 10) finalCaptureTime.substring(8, 10) else "unsorted"
            targetSubPath = "$year/$month/$day"
        } else {
            targetSubPath = "unsorted"
        }

        // Copy/Move to user storage directory structure
        val userStorage = File(rootDir, "storage/$userId")
        val destFolder = File(userStorage, targetSubPath)
        val finalDestFile = File(destFolder, targetName)
        // This throws IllegalArgumentException before any folder or file is created if the
        // resolved destination leaves the user's storage, for example through ".." segments in
        // capture-time text.
        requireInside(userStorage, finalDestFile)
        destFolder.mkdirs()

        if (file.absolutePath != finalDestFile.absolutePath) {
            logger.info("Moving/Copying file from {} to {}", file.absolutePath, finalDestFile.absolutePath)
            // The source file is copied, not moved, so it stays in place, and an existing file at
            // the destination is replaced.
            file.copyTo(finalDestFile, overwrite = true)
        }

        // Generate thumbnail
        val thumbFolder = File(rootDir, "storage/.thumbnails/$userId")
        val destinationThumb = File(thumbFolder, "${actualSha256}_thumb.jpg")
        requireInside(thumbFolder, destinationThumb)
        thumbFolder.mkdirs()
        // Video is decided by extension alone. Videos get a placeholder thumbnail, while images
        // are thumbnailed from the stored copy rather than the source.
        val isVideo = ext in MediaTypes.VIDEO_EXTENSIONS

        if (isVideo) {
            logger.info("Generating video thumbnail placeholder for: {}", targetName)
            ImageUtils.generateVideoThumbnailPlaceholder(destinationThumb, ext)
        } else {
            logger.info("Generating thumbnail image for: {}", targetName)
            ImageUtils.generateThumbnail(finalDestFile, destinationThumb)
        }

        return PreparedMedia.Staged(
            StagedMedia(
                userId = userId,
                storageName = targetName,
                relativePath = "$targetSubPath/$targetName",
                originalFilename = originalFilename,
                fileSize = finalDestFile.length(),
                sha256 = actualSha256,
                altSha256 = altSha256Val,
                captureTime = finalCaptureTime,
                exif = exif,
                isVideo = isVideo
            )
        )
    }

    /**
     * Inserts a prepared (staged) photo into the database and adds default tags.
     */
    fun index(media: StagedMedia): PhotoDto {
        val photoDto = DbManager.insertPhoto(
            userId = media.userId,
            filename = media.storageName,
            relativePath = media.relativePath,
            fileSize = media.fileSize,
            sha256 = media.sha256,
            captureTime = media.captureTime,
            latitude = media.exif.latitude,
            longitude = media.exif.longitude,
            locationName = media.exif.locationName,
            cameraModel = media.exif.cameraModel,
            isVideo = media.isVideo,
            altSha256 = media.altSha256,
            originalFilename = media.originalFilename.ifBlank { null }
        )

        media.exif.locationName?.takeIf { it.isNotBlank() }?.let { 
            // Only the text before the first comma becomes the tag, so "Paris, France" is tagged
            // "Paris". Both tags are added unreviewed.
            DbManager.addTagToPhoto(photoDto.id, it.substringBefore(","), media.userId, reviewed = false) 
        }
        media.exif.cameraModel?.takeIf { it.isNotBlank() }?.let { 
            DbManager.addTagToPhoto(photoDto.id, it, media.userId, reviewed = false) 
        }

        logger.info("Successfully imported photo: id={}, filename={}, profile={}", photoDto.id, photoDto.filename, media.userId)
        return photoDto
    }

    private fun requireInside(base: File, target: File) {
        val basePath = base.canonicalFile.toPath()
        // Canonical paths resolve "." and ".." and symbolic links. Path.startsWith compares whole
        // name elements, so storage/123 does not count as inside storage/12.
        require(target.canonicalFile.toPath().startsWith(basePath)) {
            "Resolved path lies outside of $base"
        }
    }
}
