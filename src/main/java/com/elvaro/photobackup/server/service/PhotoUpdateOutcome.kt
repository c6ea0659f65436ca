/*
 * Three results of a photo update: the updated photo, not found, or forbidden.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.PhotoDto

sealed interface PhotoUpdateOutcome {
    data class Success(val photo: PhotoDto) : PhotoUpdateOutcome
    object NotFound : PhotoUpdateOutcome
    object Forbidden : PhotoUpdateOutcome
}
