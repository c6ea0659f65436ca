package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.UserDto

/** Result of an attempt to update a user's profile (currently the display name). */
sealed interface ProfileUpdateOutcome {
    /** The profile was updated; carries the refreshed user. */
    data class Updated(val user: UserDto) : ProfileUpdateOutcome

    /** No user with the given id exists. */
    data object NotFound : ProfileUpdateOutcome

    /** The requested change was rejected; [reason] tells why. */
    data class Rejected(val reason: String) : ProfileUpdateOutcome
}
