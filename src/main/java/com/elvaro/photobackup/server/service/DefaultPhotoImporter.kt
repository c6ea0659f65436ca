package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.PhotoDto
import com.elvaro.photobackup.server.db.PhotoRepository
import com.elvaro.photobackup.server.db.TagRepository
import com.elvaro.photobackup.server.util.ExifParser
import com.elvaro.photobackup.server.util.ImageUtils
import com.elvaro.photobackup.server.util.MediaTypes
import com.elvaro.photobackup.server.util.StorageChecker
import java.io.File
import java.time.Instant
import org.slf4j.LoggerFactory

/**
 * The "take this file and store it" pipeline: verify the hash,
 * check for free space, file it, thumbnail it, index it.
 */
class DefaultPhotoImporter(
    private val photoRepository: PhotoRepository,
    private val tagRepository: TagRepository
) : PhotoImporter {

    private val logger = LoggerFactory.getLogger(DefaultPhotoImporter::class.java)

    /**
     * A hash already on record returns the stored photo without filing or indexing anything; only
     * newly staged media reaches `index`.
     */
    override fun importPhoto(
        file: File,
        userId: Int,
        sha256Val: String,
        originalFilename: String,
        captureTimeHeader: String?,
        rootDir: File,
        fallbackToNow: Boolean,
        altSha256Val: String?
    ): PhotoDto = when (val prepared = prepare(file, userId, sha256Val, originalFilename, captureTimeHeader, rootDir,
        fallbackToNow, altSha256Val)) {
        is PreparedMedia.Recognised -> prepared.photo
        is PreparedMedia.Staged -> index(prepared.media)
    }

    /**
     * Files and thumbnails the media but writes no database row. A Staged result still has to be
     * passed to `index` before the photo is listed.
     */
    override fun prepare(
        file: File,
        userId: Int,
        sha256Val: String,
        originalFilename: String,
        captureTimeHeader: String?,
        rootDir: File,
        fallbackToNow: Boolean,
        altSha256Val: String?
    ): PreparedMedia {
        // Use the hash supplied by the caller; if it's blank, hash the file instead.
        val finalSha256 = if (sha256Val.isNotBlank()) sha256Val else ImageUtils.calculateSha256(file)

        logger.info("Importing photo/video: originalName={}, profile={}, sha256={}",
            originalFilename, userId, finalSha256)

        // Dedup: a photo already known under either hash is returned as it is.
        val candidateHashes = listOfNotNull(finalSha256, altSha256Val?.takeIf { it != finalSha256 })
        // The alternate hash joins the lookup only when it differs from the primary, so the same
        // value is never queried twice.
        photoRepository.findByEitherHash(userId, candidateHashes)?.let { existing ->
            logger.info("Photo hash {} already exists for profile {}; returning existing record.", finalSha256, userId)
            return PreparedMedia.Recognised(existing)
        }

        // Check free space before the file is filed into storage.
        StorageChecker.checkStorageAvailable(rootDir, file.length())

        // 2. Parse EXIF metadata
        val exifData = ExifParser.parse(file)

        // 3. Resolve capture time: EXIF, then the header, then the filename
        val captureTime = exifData.captureTime
            ?: captureTimeHeader
            ?: ExifParser.extractDateFromFilename(originalFilename)

        // A missing, blank or literal "null" capture time falls back to now only when asked to;
        // otherwise the file is routed to [userId]/unsorted.
        var finalCapture = captureTime
        // The literal string "null" is treated like a missing value, the same as null or blank.
        if (finalCapture.isNullOrBlank() || finalCapture == "null") {
            finalCapture = if (fallbackToNow) Instant.now().toString() else null
        }

        // 4. Determine target storage path directories based on capture time
        val extension = File(originalFilename).extension.lowercase().ifBlank { "jpg" }
        // Naming the file by its hash sends identical content to the same path. A name without an
        // extension is stored as jpg.
        val finalFilename = "$finalSha256.$extension"

        // This assumes a layout like "YYYY-MM-DD…", reading characters 0–3, 5–6 and 8–9. A
        // 7-character value gets an "unsorted" day, and a 4-character value gets "unsorted" for
        // both month and day.
        val subDir = if (!finalCapture.isNullOrBlank() && finalCapture != "null") {
            val year = finalCapture.take(4).ifEmpty { "unsorted" }
            val month = if (finalCapture.length >= 7) finalCapture.substring(5, 7) else "unsorted"
            val day = if (finalCapture.length >= 10) finalCapture.substring(8, 10) else "unsorted"
            "$year/$month/$day"
        } else {
            "unsorted"
        }

        // 5. Copy file from its current location into the target storage path
        val storageDir = File(rootDir, "storage/$userId/$subDir")
        val finalDestFile = File(storageDir, finalFilename)
        // These checks throw before any directory is made or file copied. They reject a hash or
        // capture text that would resolve outside the profile's storage.
        requireInside(File(rootDir, "storage/$userId"), storageDir)
        requireInside(storageDir, finalDestFile)
        storageDir.mkdirs()

        // A file already at its destination is not copied onto itself. Otherwise `overwrite`
        // replaces an earlier file with the same hash name.
        if (file.absolutePath != finalDestFile.absolutePath) {
            logger.info("Moving/Copying file from {} to {}", file.absolutePath, finalDestFile.absolutePath)
            file.copyTo(finalDestFile, overwrite = true)
        }

        // 6. Generate Thumbnails in the thumbnails directory
        val thumbsDir = File(rootDir, "storage/.thumbnails/$userId")
        val destinationThumb = File(thumbsDir, "${finalSha256}_thumb.jpg")
        requireInside(thumbsDir, destinationThumb)
        thumbsDir.mkdirs()

        // The extension is already lowercased, so the lookup is case-insensitive.
        val isVideo = MediaTypes.VIDEO_EXTENSIONS.contains(extension)

        if (isVideo) {
            logger.info("Generating video thumbnail placeholder for: {}", finalFilename)
            ImageUtils.generateVideoThumbnailPlaceholder(destinationThumb, extension)
        } else {
            logger.info("Generating thumbnail image for: {}", finalFilename)
            // The thumbnail is made from the stored copy, not the incoming file.
            ImageUtils.generateThumbnail(finalDestFile, destinationThumb)
        }

        // 7. Return the STAGED entity: filed, thumbnailed, not yet indexed.
        return PreparedMedia.Staged(
            StagedMedia(
                userId = userId,
                storageName = finalFilename,
                relativePath = "$subDir/$finalFilename",
                originalFilename = originalFilename,
                fileSize = finalDestFile.length(),
                sha256 = finalSha256,
                altSha256Val,
                captureTime = finalCapture,
                exif = exifData,
                isVideo = isVideo
            )
        )
    }

    override fun index(media: StagedMedia): PhotoDto {
        // `insertPhoto` returns a DTO with the DB-assigned id.
        val photoDto = photoRepository.insertPhoto(media.toNewPhoto())

        // Tag the photo using its newly generated ID
        media.exif.locationName?.takeIf { it.isNotBlank() }?.let {
            // Only the text before the first comma becomes the tag, so "A, B" is tagged "A".
            tagRepository.addTagToPhoto(photoDto.id, it.substringBefore(","), operatorId = media.userId)
        }
        media.exif.cameraModel?.takeIf { it.isNotBlank() }?.let {
            tagRepository.addTagToPhoto(photoDto.id, it, operatorId = media.userId)
        }

        logger.info("Successfully imported photo: id={}, filename={}, profile={}", photoDto.id, photoDto.filename, media.userId)
        return photoDto
    }

    /**
     * Canonical paths resolve ".." and symlinks. `Path.startsWith` compares whole components, so
     * "storage/1" does not contain "storage/10".
     */
    private fun requireInside(base: File, target: File) {
        val basePath = base.canonicalFile.toPath()
        require(target.canonicalFile.toPath().startsWith(basePath)) {
            "Path ${target.path} lies outside ${base.path}"
        }
    }
}
