/*
 * Prepared media is either a Staged wrapper around StagedMedia or a Recognised PhotoDto.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.PhotoDto

sealed interface PreparedMedia {

    data class Staged(
        val media: StagedMedia
    ) : PreparedMedia

    data class Recognised(
        val photo: PhotoDto
    ) : PreparedMedia
}
