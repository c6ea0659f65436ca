package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.AlbumDto

/**
 * Sealed, so a `when` over the outcome is exhaustive and a new case breaks every caller until
 * handled.
 */
sealed interface AlbumUpdateOutcome {
    /**
     * `renamed` / `coverChanged` report whether the row's persisted value
     * actually moved.
     */
    data class Updated(
        val album: AlbumDto,
        val renamed: Boolean,
        val coverChanged: Boolean
    ) : AlbumUpdateOutcome
    data object NotFound : AlbumUpdateOutcome
    /**
     * Discriminated rejection — [type] names the kind of failure and
     * [field] the field that was rejected.
     */
    data class Rejected(
        val type: String,
        val field: String,
        val reason: String
    ) : AlbumUpdateOutcome
}
