package com.elvaro.photobackup.server.db

/**
 * Outcome of deleting a user profile.
 */
sealed interface ProfileDeleteOutcome {
    /**
     * Profile was deleted. Carries the id and display name of the removed user.
     */
    data class Deleted(val userId: Int, val displayName: String) : ProfileDeleteOutcome

    /** No row matched the requested user id. */
    data object NotFound : ProfileDeleteOutcome

    /** Delete was blocked by a safety check. See [reason] for the human-readable explanation. */
    data class Rejected(
        val reason: String,
        val photoCount: Long? = null,
        val trashedCount: Long? = null,
        val pendingImportCount: Int? = null,
    ) : ProfileDeleteOutcome
}
