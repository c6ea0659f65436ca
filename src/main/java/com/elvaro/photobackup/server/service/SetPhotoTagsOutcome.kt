/*
 * Result of a tag update: Success carries a tag list, while PhotoNotFound carries no data.
 */
package com.elvaro.photobackup.server.service

sealed interface SetPhotoTagsOutcome {
    data class Success(val tags: List<String>) : SetPhotoTagsOutcome

    object PhotoNotFound : SetPhotoTagsOutcome
}
