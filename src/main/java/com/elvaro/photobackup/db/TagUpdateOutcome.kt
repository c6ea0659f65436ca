package com.elvaro.photobackup.db

/**
 * The outcome of updating a tag.
 */
internal sealed interface TagUpdateOutcome {
    /**
     * The tag now carrying [name]; [merged] tells whether the rename merged
     * into an existing tag.
     */
    data class Renamed(val name: String, val merged: Boolean) : TagUpdateOutcome

    /** No matching tag was found. */
    data object NotFound : TagUpdateOutcome

    /** The update was refused for [reason]. */
    data class Rejected(val reason: String) : TagUpdateOutcome
}
