/*
 * Changes and reads the trash state of photos through the shared DatabaseProvider, with write
 * transactions for the flag update and for row deletion, and a read transaction for listing. The
 * listing joins photos to their owners, fetches tags for all listed photos in one batch call, and
 * then maps each row to a PhotoDto with its tags and owner.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.PhotoDto
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ExposedTrashRepository(
    private val dbProvider: DatabaseProvider,
    private val tagRepository: TagRepository,
) : TrashRepository {

    private val logger: Logger = LoggerFactory.getLogger(ExposedTrashRepository::class.java)

    /**
     * The result is true only when a row with this id was updated, so an unknown id returns false.
     * The trashedAt value is stored exactly as given, and a null value stores null.
     */
    override fun setTrashStatus(photoIdVal: Int, isTrashed: Boolean, trashedAt: String?): Boolean =
        dbProvider.writeTransaction {
            Photos.update({ Photos.id eq photoIdVal }) {
                it[Photos.isTrashed] = isTrashed
                it[Photos.trashedAt] = trashedAt
            } > 0
        }

    override fun deletePhotoRow(photoIdVal: Int): Boolean = dbProvider.writeTransaction {
        val deleted = Photos.deleteWhere { Photos.id eq photoIdVal }
        logger.info("deletePhotoRow: deleted photo ID {} from DB (deleted {} rows)", photoIdVal, deleted)
        deleted > 0
    }

    override fun getTrashPhotos(userIdVal: Int): List<PhotoDto> = dbProvider.readTransaction {
        // The most recently trashed photos come first, and photos with the same trashedAt are
        // ordered by higher id first.
        val rows = (Photos innerJoin Users)
            .selectAll().where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq true) }
            .orderBy(Photos.trashedAt to SortOrder.DESC, Photos.id to SortOrder.DESC)
            .toList()
        // A single tag lookup covers every listed photo, and a photo with no tags gets an empty
        // list through orEmpty.
        val tagsByPhoto = tagRepository.getTagsForPhotos(rows.map { it[Photos.id].value }, userIdVal)
        rows.map { row ->
            val photoId = row[Photos.id].value
            row.toPhotoDto(tagsByPhoto[photoId].orEmpty(), row.photoOwner())
        }
    }

}
