/*
 * Checks a display name after trimming and returns the first failing rule's message, or null when
 * all rules pass.
 */
package com.elvaro.photobackup.server.service

internal object ProfileValidator {

    const val MAX_DISPLAY_NAME_LENGTH = 30

    fun validateDisplayName(displayName: String): String? {
        val trimmed = displayName.trim()

        return when {
            trimmed.isEmpty() ->
                "Profile name cannot be blank."

            // Length is checked on the trimmed text, so surrounding spaces never count toward the
            // 30.
            trimmed.length > MAX_DISPLAY_NAME_LENGTH ->
                "Profile name cannot exceed $MAX_DISPLAY_NAME_LENGTH characters."

            trimmed.any(Char::isISOControl) ->
                "Profile name cannot contain control characters."

            else -> null
        }
    }
}
