package com.elvaro.photobackup.service

import com.elvaro.photobackup.model.PhotoDto

/**
 * Sealed interface representing a prepared photo/video that has been copied to storage
 * and thumbnailed, but is either fully recognized or waiting for database insertion.
 */
sealed interface PreparedMedia {
    /**
     * Photo is already in the database (e.g. found during prepare() check, no DB write needed).
     */
    data class Recognised(val photo: PhotoDto) : PreparedMedia

    /**
     * Photo is newly staged on disk and ready for DB indexing via index(media).
     */
    data class Staged(val media: StagedMedia) : PreparedMedia
}
