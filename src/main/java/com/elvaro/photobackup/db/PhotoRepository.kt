package com.elvaro.photobackup.db

import com.elvaro.photobackup.model.PhotoDto
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

/** Photo lookups, inserts and capture-time updates. */
object PhotoRepository {
    private val logger = LoggerFactory.getLogger(PhotoRepository::class.java)

    /** Returns the subset of [hashes] not already present for [userIdVal] under EITHER the active sha256
     *  OR the alternate altSha256; null = no profile (no scoping). */
    fun checkHashes(hashes: List<String>, userIdVal: Int? = null): List<String> = readTransaction {
        // An empty list returns early without querying either table.
        if (hashes.isEmpty()) return@readTransaction emptyList()
        // Match either hash column. When a profile is given but does not exist, nothing is treated as
        // present, so every hash is returned.
        val either = (Photos.sha256 inList hashes) or (Photos.altSha256 inList hashes)
        val query = if (userIdVal != null) {
            // An unknown profile leaves query null, so nothing counts as present and every input
            // hash is returned.
            if (Users.selectAll().where { Users.id eq userIdVal }.any())
                Photos.selectAll().where { either and (Photos.userId eq userIdVal) }
            else null
        } else Photos.selectAll().where { either }
        // Both columns feed one set. With hashes [a, b, c] and a row holding sha256 = a and
        // altSha256 = c, only [b] is returned.
        val present = query?.flatMap { listOfNotNull(it[Photos.sha256], it[Photos.altSha256]) }?.toSet() ?: emptySet()
        hashes.filter { it !in present }
    }

    /**
     * Records a newly-seen hash as the photo's alternate (if it has none yet) so it also matches under that
     * hash, then returns the existing row's DTO.
     */
    private fun learnAlternateHash(
        row: ResultRow,
        candidateHashes: List<String>,
        owner: PhotoOwner,
    ): PhotoDto {
        val photoId = row[Photos.id].value
        // An alternate that is already recorded is never overwritten, so a photo keeps at most two
        // matching hashes.
        if (row[Photos.altSha256] == null) {
            // The first candidate differing from the stored hash becomes the recorded alternate.
            val alternate = candidateHashes.firstOrNull { it != row[Photos.sha256] }
            // No update happens when every candidate equals the stored sha256.
            if (alternate != null) {
                Photos.update({ Photos.id eq photoId }) { it[altSha256] = alternate }
                logger.info("learnAlternateHash: recorded alternate hash {} for photo {}", alternate, photoId)
            }
        }
        // Re-read so the returned DTO includes any alternate just written.
        val refreshed = Photos.selectAll().where { Photos.id eq photoId }.first()
        return refreshed.toPhotoDto(
            tags = TagRepository.getTagsForPhoto(photoId, owner.id),
            owner = owner,
        )
    }

    /**
     * Finds a photo already stored for [userIdVal] under EITHER hash column matching one of [hashes], and
     * learns the alternate hash for it. Returns null when [hashes] is empty, the profile does not exist, or
     * no photo of that profile matches.
     */
    fun findByEitherHash(userIdVal: Int, hashes: List<String>): PhotoDto? = writeTransaction {
        // This needs a write transaction because learnAlternateHash may update the matched row.
        if (hashes.isEmpty()) return@writeTransaction null
        val profileName = UserRepository.displayNameOf(userIdVal) ?: return@writeTransaction null
        val matched = Photos
            .selectAll().where {
                ((Photos.sha256 inList hashes) or (Photos.altSha256 inList hashes)) and
                    (Photos.userId eq userIdVal)
            }
            .firstOrNull() ?: return@writeTransaction null
        learnAlternateHash(matched, hashes, PhotoOwner(userIdVal, profileName))
    }

    /**
     * Logs and inserts newly extracted photo asset details into the database.
     *
     * @param originalFilenameVal the uploaded file's original name.
     * @return The inserted PhotoDto, or the existing one when the profile already has a photo with either hash.
     */
    fun insertPhoto(
        userIdVal: Int,
        filenameVal: String,
        filepathVal: String,
        fileSizeVal: Long,
        sha256Val: String,
        captureTimeVal: String?,
        latitudeVal: Double?,
        longitudeVal: Double?,
        locationNameVal: String?,
        cameraModelVal: String?,
        isVideoVal: Boolean,
        altSha256Val: String? = null,
        originalFilenameVal: String? = null,
    ): PhotoDto = writeTransaction {
        // Unlike findByEitherHash, a missing profile here is an error rather than a null result.
        val profileName = UserRepository.displayNameOf(userIdVal)
            ?: throw IllegalStateException("Profile $userIdVal does not exist")
        val profile = PhotoOwner(userIdVal, profileName)
        // Skip the insert when this profile already has a photo matching either supplied hash in either column.
        val candidateHashes = listOfNotNull(sha256Val, altSha256Val)
        // The row found here is handed to learnAlternateHash, so a duplicate upload still returns
        // the stored photo instead of throwing.
        val hashMatch = Photos.innerJoin(Users).selectAll().where {
            ((Photos.sha256 inList candidateHashes) or (Photos.altSha256 inList candidateHashes)) and
                (Photos.userId eq userIdVal)
        }.firstOrNull()
        if (hashMatch != null) {
            logger.info(
                "insertPhoto: photo with hash {} already exists for profile {}; skipping DB insertion",
                sha256Val,
                userIdVal,
            )
            return@writeTransaction learnAlternateHash(hashMatch, candidateHashes, profile)
        }

        logger.info(
            "insertPhoto: indexing new photo/video '{}' (hash: {}) for profile: {}",
            filenameVal,
            sha256Val,
            userIdVal,
        )

        // Instant.toString gives ISO-8601 UTC, for example "2026-07-15T14:00:00Z".
        val uploadTimeVal = Instant.now().toString()

        val id = Photos.insertAndGetId {
            it[userId] = userIdVal
            it[filename] = filenameVal
            it[filepath] = filepathVal
            it[fileSize] = fileSizeVal
            it[sha256] = sha256Val
            it[originalFilename] = originalFilenameVal
            // Record the alternate only when the caller provided a genuinely different second hash.
            it[altSha256] = if (altSha256Val != null && altSha256Val != sha256Val) altSha256Val else null
            it[captureTime] = captureTimeVal
            it[uploadTime] = uploadTimeVal
            it[latitude] = latitudeVal
            it[longitude] = longitudeVal
            it[locationName] = locationNameVal
            it[cameraModel] = cameraModelVal
            it[isVideo] = isVideoVal
        }.value

        logger.info("insertPhoto: successfully indexed photo ID: {}", id)

        val row = Photos.selectAll().where { Photos.id eq id }.first()
        // A row that was just inserted has no tags yet, so none are looked up.
        row.toPhotoDto(tags = emptyList(), owner = profile)
    }

    /**
     * Returns every photo ID owned by [userIdVal].
     */
    fun getPhotoIds(userIdVal: Int): List<Int> = readTransaction {
        // Trashed photos are included, because isTrashed is not filtered.
        Photos
            .select(Photos.id)
            .where { Photos.userId eq userIdVal }
            .map { it[Photos.id].value }
    }

    /** Looks up the on-disk location of [photoIdVal], or null if no such photo exists. */
    fun fileLocation(photoIdVal: Int): PhotoFileLocation? = readTransaction {
        Photos
            .selectAll().where { Photos.id eq photoIdVal }
            .firstOrNull()
            ?.let {
                PhotoFileLocation(
                    it[Photos.userId].value,
                    it[Photos.filepath],
                    it[Photos.filename],
                    it[Photos.sha256],
                    it[Photos.isVideo],
                )
            }
    }

    /**
     * Retrieves a non-trashed photo's DTO by its index ID, including attached tags.
     */
    fun getPhotoById(photoIdVal: Int, viewerId: Int?): PhotoDto? = readTransaction {
        // The inner join drops photos whose profile row is absent.
        val row = Photos
            .innerJoin(Users)
            .selectAll()
            .where { (Photos.id eq photoIdVal) and (Photos.isTrashed eq false) }
            .firstOrNull() ?: return@readTransaction null
        row.toPhotoDto(
            tags = TagRepository.getTagsForPhoto(photoIdVal, viewerId),
            owner = row.photoOwner(),
        )
    }

    /**
     * Like [getPhotoById] but does NOT filter out trashed photos.
     */
    fun getPhotoRecord(photoIdVal: Int, viewerId: Int?): PhotoDto? = readTransaction {
        val row = Photos
            .innerJoin(Users)
            .selectAll()
            .where { Photos.id eq photoIdVal }
            .firstOrNull() ?: return@readTransaction null
        row.toPhotoDto(
            tags = TagRepository.getTagsForPhoto(photoIdVal, viewerId),
            owner = row.photoOwner(),
        )
    }

    /**
     * Retrieves a non-trashed photo's DTO by its profile ID and filename, including attached tags.
     */
    fun getPhotoByFilename(userIdVal: Int, filenameVal: String, viewerId: Int?): PhotoDto? = readTransaction {
        // Only the first match is returned if a profile has several non-trashed photos with this
        // filename.
        val row = Photos
            .innerJoin(Users)
            .selectAll()
            .where {
                (Users.id eq userIdVal) and
                    (Photos.filename eq filenameVal) and
                    (Photos.isTrashed eq false)
            }
            .firstOrNull() ?: return@readTransaction null

        row.toPhotoDto(
            tags = TagRepository.getTagsForPhoto(row[Photos.id].value, viewerId),
            owner = row.photoOwner(),
        )
    }

    /**
     * Updates a photo capture datetime in the DB and moves the file on disk.
     */
    fun updatePhotoDateTime(
        photoIdVal: Int,
        newCaptureTime: String,
        rootDir: File,
        operatorId: Int?,
    ): PhotoDto? = writeTransaction {
        logger.info("updatePhotoDateTime: updating photo ID {} to {} by profile {}", photoIdVal, newCaptureTime, operatorId)

        val row = Photos.selectAll().where { Photos.id eq photoIdVal }.firstOrNull() ?: return@writeTransaction null
        val userRow = Users.selectAll().where { Users.id eq row[Photos.userId] }.firstOrNull() ?: return@writeTransaction null
        val profile = userRow.photoOwner()

        val oldFilepath = row[Photos.filepath] // e.g. "2026/07/15/IMG_123.jpg"
        val filename = row[Photos.filename]

        // Parse newCaptureTime (e.g. "2026-07-15" or "2026-07-15T14:00:00")
        val trimmedTime = newCaptureTime.trim()
        // Fixed positions assume "yyyy-MM-dd" layout: "2026-07-15T14:00:00" gives "2026/07/15",
        // "2026" gives "2026/unsorted/unsorted", and a blank value gives
        // "unsorted/unsorted/unsorted".
        val yr = trimmedTime.take(4).ifEmpty { "unsorted" }
        val mth = if (trimmedTime.length >= 7) trimmedTime.substring(5, 7) else "unsorted"
        val day = if (trimmedTime.length >= 10) trimmedTime.substring(8, 10) else "unsorted"

        val newDirRelative = "$yr/$mth/$day"
        var newFilepath = "$newDirRelative/$filename" // new relative filepath

        // Disk file operation
        val oldFile = File(rootDir, "storage/${profile.id}/$oldFilepath")
        val profileDir = File(rootDir, "storage/${profile.id}")
        val newDir = File(profileDir, newDirRelative)
        // The check compares canonical paths, so a capture time containing ".." segments that
        // would resolve the new directory outside profileDir is rejected before any directory is
        // created.
        if (!isInside(profileDir, newDir)) {
            throw IllegalArgumentException("Invalid capture time: $newCaptureTime")
        }
        // The target directory must exist before Files.move.
        newDir.mkdirs()
        var newFile = File(newDir, filename)
        // A file of that name already in newDir belongs to another photo and is kept: this one
        // takes the first free name "<name>_<n>.<ext>" beside it, and the row records that path.
        var suffix = 0
        while (newFile.exists() && newFile.absolutePath != oldFile.absolutePath) {
            val base = filename.substringBeforeLast('.')
            newFile = File(newDir, "${base}_${++suffix}${filename.removePrefix(base)}")
            newFilepath = "$newDirRelative/${newFile.name}"
        }

        // When the old file is missing the DB row is still updated to the new path. Identical
        // paths skip the move.
        if (oldFile.exists() && oldFile.absolutePath != newFile.absolutePath) {
            try {
                Files.move(
                    oldFile.toPath(),
                    newFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: Exception) {
                // Fallback for a move that throws, for example across file stores. The source is
                // deleted only after the copy succeeds, since copyTo throws on failure.
                oldFile.copyTo(newFile, overwrite = true)
                oldFile.delete()
            }
        }

        // Update DB row
        Photos.update({ Photos.id eq photoIdVal }) {
            // The trimmed value is stored, matching the directory that was derived from it.
            it[captureTime] = trimmedTime
            it[filepath] = newFilepath
        }

        // Log action
        val formattedTime = UserRepository.formatCaptureTime(trimmedTime)
        // The log entry is written in the same transaction as the row update.
        UserRepository.logAction(operatorId, "UPDATE_DATETIME", "Updated date/time to $formattedTime", photoIdVal)

        val updatedRow = Photos.selectAll().where { Photos.id eq photoIdVal }.first()
        // Tags are read from the operator's point of view, not the owner's.
        val tags = TagRepository.getTagsForPhoto(photoIdVal, operatorId)
        updatedRow.toPhotoDto(tags, owner = profile)
    }

    /**
     * Path.startsWith compares whole name elements, so "storage/10" is not treated as inside
     * "storage/1".
     */
    private fun isInside(base: File, target: File): Boolean =
        target.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
}
