package com.elvaro.photobackup.server.db

/** Result of renaming a tag. */
sealed interface TagUpdateOutcome {
    /**
     * The tag was renamed to [name].
     * [merged] tells whether the tag was merged with another one.
     */
    data class Renamed(val name: String, val merged: Boolean) : TagUpdateOutcome
    /**
     * No tag with the old name exists.
     */
    data object NotFound : TagUpdateOutcome
    /**
     * The rename was refused; reason tells why.
     */
    data class Rejected(val reason: String) : TagUpdateOutcome
}
