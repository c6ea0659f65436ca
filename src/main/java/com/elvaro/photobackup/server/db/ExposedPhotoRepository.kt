/*
 * Stores and looks up per-user photo rows through Exposed, running every public operation inside
 * the provider's read or write transaction. Duplicate detection works on two hash columns:
 * checkHashes reports which candidate hashes a user has not stored yet, while findByEitherHash and
 * insertPhoto find an existing row by either column. On a match, both go through
 * learnAlternateHash, which may fill a missing alternate hash before building the result. Owner
 * names come from UserRepository or the joined Users row, and tags come from TagRepository.
 * Because learnAlternateHash issues updates, its callers must open write transactions.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.PhotoDto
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

/** Exposed-backed [PhotoRepository]; tag enrichment is supplied by [TagRepository]. */
class ExposedPhotoRepository(
    private val dbProvider: DatabaseProvider,
    private val userRepository: UserRepository,
    private val tagRepository: TagRepository,
) : PhotoRepository {

    private val logger = LoggerFactory.getLogger(ExposedPhotoRepository::class.java)

    /**
     * Returns the candidate hashes the user does not hold under either column. For example, hashes
     * [a, b] against a row with sha256=c and altSha256=a yields [b]. Duplicates in the input
     * survive the filter.
     */
    override fun checkHashes(hashes: List<String>, userIdVal: Int): List<String> = dbProvider.readTransaction {
        // Returning early skips building an inList clause over an empty list.
        if (hashes.isEmpty()) return@readTransaction emptyList()

        // A known file may be recorded under either hash column, so check both
        // columns against the full candidate set.
        val clause = (Photos.sha256 inList hashes) or (Photos.altSha256 inList hashes)
        val userExists = Users.selectAll().where {
            Users.id eq userIdVal
        }.any()

        // For an unknown user, every candidate is reported missing and Photos is not queried.
        if (!userExists) {
            hashes
        } else {
            // Both columns of each matching row go into the set, so a hash is excluded whichever
            // column it matched; listOfNotNull drops a null alternate.
            val existing = Photos.selectAll().where { clause and (Photos.userId eq userIdVal) }
                .flatMap { row ->
                    listOfNotNull(row[Photos.sha256], row[Photos.altSha256])
                }
                .toSet()
            hashes.filter { it !in existing }
        }
    }

    /**
     * If the row records no alternate hash yet, persists the first of
     * [candidateHashes] that differs from its primary hash into the row's
     * [Photos.altSha256] column. Returns the DTO of the row as re-read afterwards.
     */
    private fun learnAlternateHash(
        row: ResultRow,
        candidateHashes: List<String>,
        owner: PhotoOwner,
    ): PhotoDto {
        val photoId = row[Photos.id].value
        // Only an empty alternate is filled, so a recorded alternate is never overwritten.
        if (row[Photos.altSha256] == null) {
            val known = row[Photos.sha256]
            // With known=x and candidates [x, y], y is stored. If every candidate equals the
            // primary hash, nothing is written.
            val newAlternate = candidateHashes.firstOrNull { it != known }
            if (newAlternate != null) {
                Photos.update({ Photos.id eq photoId }) { it[altSha256] = newAlternate }
                logger.info("learnAlternateHash: recorded alternate hash {} for photo {}", newAlternate, photoId)
            }
        }
        // The row is read again so the returned DTO reflects any alternate hash just written.
        val refreshed = Photos.selectAll().where { Photos.id eq photoId }.first()
        return refreshed.toPhotoDto(tagRepository.getTagsForPhoto(photoId, owner.id), owner)
    }

    /**
     * This needs a write transaction because a match may update altSha256. It returns null for an
     * empty list, a user without a display name, or no matching row.
     */
    override fun findByEitherHash(userIdVal: Int, hashes: List<String>): PhotoDto? =
        dbProvider.writeTransaction {
            if (hashes.isEmpty()) return@writeTransaction null
            val owner = userRepository.displayNameOf(userIdVal)?.let { PhotoOwner(userIdVal, it) }
                ?: return@writeTransaction null
            val existing = Photos.selectAll().where {
                ((Photos.sha256 inList hashes) or (Photos.altSha256 inList hashes)) and
                        (Photos.userId eq userIdVal)
            }.firstOrNull()
            // If several rows match, only the first one returned is enriched and returned.
            existing?.let { learnAlternateHash(it, hashes, owner) }
        }

    override fun insertPhoto(photo: NewPhoto): PhotoDto = dbProvider.writeTransaction {
        // A user without a display name aborts the insert with an IllegalStateException.
        val photoOwner = userRepository.displayNameOf(photo.userId)
            ?.let { PhotoOwner(photo.userId, it) }
            ?: error("Profile ${photo.userId} does not exist")
        // Match on either hash column against the full candidate set.
        val candidateHashes = listOfNotNull(photo.sha256, photo.altSha256)
        val existingRow = Photos.innerJoin(Users).selectAll().where {
            ((Photos.sha256 inList candidateHashes) or (Photos.altSha256 inList candidateHashes)) and
                    (Photos.userId eq photo.userId)
        }.firstOrNull()

        if (existingRow != null) {
            logger.info("insertPhoto: photo with hash {} already exists for profile {}; skipping DB insertion", photo.sha256, photo.userId)
            // A re-upload returns the existing row, possibly with a newly learned alternate hash,
            // and inserts nothing.
            return@writeTransaction learnAlternateHash(existingRow, candidateHashes, photoOwner)
        }

        logger.info("insertPhoto: indexing new photo/video '{}' (hash: {}) for profile: {}", photo.filename, photo.sha256, photo.userId)
        // The upload time is kept as Instant text, and the same string feeds the returned DTO so
        // it matches the stored value.
        val uploaded = Instant.now().toString()
        val newId = Photos.insertAndGetId { row ->
            row[userId] = photo.userId
            row[filename] = photo.filename
            row[filepath] = photo.filepath
            row[fileSize] = photo.fileSize
            row[sha256] = photo.sha256
            row[originalFilename] = photo.originalFilename
            // An alternate equal to the primary hash is stored as null, which leaves the column
            // free for learnAlternateHash to fill later.
            row[altSha256] = photo.altSha256?.takeIf { it != photo.sha256 }
            row[captureTime] = photo.captureTime
            row[uploadTime] = uploaded
            row[latitude] = photo.latitude
            row[longitude] = photo.longitude
            row[locationName] = photo.locationName
            row[cameraModel] = photo.cameraModel
            row[isVideo] = photo.isVideo
        }
        logger.info("insertPhoto: successfully indexed photo ID: {}", newId.value)
        // The result is built from the input and the new id rather than by re-reading the row.
        photo.toPhotoDto(newId.value, photoOwner, uploaded)
    }

    override fun getPhotoIds(userIdVal: Int): List<Int> = dbProvider.readTransaction {
        Photos.select(Photos.id).where { Photos.userId eq userIdVal }
            .map { it[Photos.id].value }
    }

    /**
     * Returns null for an unknown id. The stored filename serves as the storage key.
     */
    override fun fileLocation(photoIdVal: Int): PhotoFileLocation? = dbProvider.readTransaction {
        Photos.selectAll().where { Photos.id eq photoIdVal }.firstOrNull()?.let { row ->
            PhotoFileLocation(
                ownerId = row[Photos.userId].value,
                relativePath = row[Photos.filepath],
                storageKey = row[Photos.filename],
                sha256 = row[Photos.sha256],
                isVideo = row[Photos.isVideo],
            )
        }
    }

    /**
     * Trashed rows are returned only when includeTrashed is set. Tags are loaded for the given
     * viewer, and a null viewer gets an empty tag list.
     */
    override fun getPhotoById(photoIdVal: Int, viewerId: Int?, includeTrashed: Boolean): PhotoDto? =
        dbProvider.readTransaction {
            val row = if (includeTrashed) {
                Photos.innerJoin(Users).selectAll().where { Photos.id eq photoIdVal }.firstOrNull()
            } else {
                Photos.innerJoin(Users).selectAll()
                    .where { (Photos.id eq photoIdVal) and (Photos.isTrashed eq false) }.firstOrNull()
            } ?: return@readTransaction null
            row.toPhotoDto(viewerId?.let {
                tagRepository.getTagsForPhoto(photoIdVal, it)
            } ?: emptyList(), row.photoOwner())
        }

    override fun getPhotoByFilename(userIdVal: Int, filenameVal: String, viewerId: Int?): PhotoDto? =
        dbProvider.readTransaction {
            // Because of the inner join, Users.id equals Photos.userId here. Trashed photos are
            // always excluded.
            val row = Photos.innerJoin(Users).selectAll().where {
                (Users.id eq userIdVal) and (Photos.filename eq filenameVal) and (Photos.isTrashed eq false)
            }.firstOrNull() ?: return@readTransaction null

            val photoId = row[Photos.id].value
            row.toPhotoDto(viewerId?.let {
                tagRepository.getTagsForPhoto(photoId, it)
            } ?: emptyList(), row.photoOwner())
        }

    /**
     * Returns true when at least one row was updated, so an unknown id gives false.
     */
    override fun updatePhotoDateTime(photoIdVal: Int, captureTimeVal: String, filepathVal: String): Boolean =
        dbProvider.writeTransaction {
            logger.info("updatePhotoDateTime: updating photo ID {} to {} at {}", photoIdVal, captureTimeVal, filepathVal)
            val updated = Photos.update({ Photos.id eq photoIdVal }) { row ->
                row[Photos.captureTime] = captureTimeVal
                row[Photos.filepath] = filepathVal
            }
            updated > 0
        }
}
