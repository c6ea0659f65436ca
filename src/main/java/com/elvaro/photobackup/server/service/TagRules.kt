package com.elvaro.photobackup.server.service

/**
 * Shared tag rules: name normalisation and reserved system tags.
 */
internal object TagRules {
    const val MAX_TAG_LENGTH = 100
    const val FAVOURITE_TAG = "favourite"

    val RESERVED_TAGS: Set<String> = setOf(FAVOURITE_TAG)

    fun normalise(tagName: String): String = tagName.trim().lowercase()

    /**
     * Normalises first, so " Favourite " still matches the reserved "favourite" tag.
     */
    fun isReservedTag(name: String): Boolean = RESERVED_TAGS.contains(normalise(name))
}

/** Returns true if this tag name is a reserved system tag. */
internal fun isReservedTag(name: String): Boolean = TagRules.isReservedTag(name)
