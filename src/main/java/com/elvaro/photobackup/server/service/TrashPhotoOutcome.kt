package com.elvaro.photobackup.server.service

/** Outcome for soft-deleting a photo. */
sealed interface TrashPhotoOutcome {
    /**
     * Forbidden is kept separate from NotFound so callers can give different responses.
     */
    object Success : TrashPhotoOutcome
    object NotFound : TrashPhotoOutcome
    object Forbidden : TrashPhotoOutcome
}
