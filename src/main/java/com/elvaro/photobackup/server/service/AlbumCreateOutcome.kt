package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.AlbumDto

/** Result of creating an album. */
sealed interface AlbumCreateOutcome {
    /** The album was created; carries the created record. */
    data class Created(val album: AlbumDto) : AlbumCreateOutcome

    /** The owner is not a registered profile. */
    data object ProfileNotFound : AlbumCreateOutcome
}
