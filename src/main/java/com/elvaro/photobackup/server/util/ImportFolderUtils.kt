package com.elvaro.photobackup.server.util

/**
 * Helpers for deriving the *filesystem-safe* `importFolder` identifier from a
 * human `displayName`, and for picking a uniquified variant when the derived
 * slug is already taken.
 */
object ImportFolderUtils {

    /** Max length of an import folder name. */
    const val MAX_IMPORT_FOLDER_LENGTH = 40

    /**
     * Derives a filesystem-safe import folder name from a display name.
     *
     * Rules:
     *  1. Replace control characters and the characters
     *     `/`, `\`, `:`, `*`, `?`, `"`, `<`, `>`, `|` with spaces.
     *  2. Collapse runs of whitespace to a single space.
     *  3. Trim leading/trailing whitespace and dots.
     *  4. Truncate to [MAX_IMPORT_FOLDER_LENGTH].
     *  5. Trim again in case the truncation cut on trailing whitespace/dots.
     *
     * The result may be empty if the display name only contained forbidden
     * characters; callers should fall back to a non-empty default in that case.
     */
    fun slugify(displayName: String): String {
        val sanitized = displayName
            .map { ch -> if (ch.isISOControl() || ch in "/\\:*?\"<>|") ' ' else ch }
            .joinToString("")

        // Control characters are already spaces, so this mainly merges tabs, newlines and repeated
        // spaces.
        val collapsed = sanitized.replace(Regex("\\s+"), " ").trim()
        // Trimming before take keeps leading dots and spaces from using up the 40-character limit.
        val trimmed = collapsed.trim('.', ' ').take(MAX_IMPORT_FOLDER_LENGTH)
        // Truncation can leave a trailing space or dot, e.g. a cut just after a word.
        return trimmed.trim('.', ' ')
    }

    /**
     * Derives a filename-safe import folder name from a human display name.
     * Same as [slugify].
     */
    fun slugifyImportFolder(displayName: String): String =
        slugify(displayName)

    /**
     * Produces an import folder name for [displayName] for which
     * [isFolderTaken] returns false, falling back to `profile` when the slug
     * is empty. Appends `-2`, `-3`, … suffixes as needed.
     *
     * @param isFolderTaken predicate returning true when [candidateFolder] is
     *   already in use.
     */
    fun uniqueImportFolder(
        displayName: String,
        isFolderTaken: (candidateFolder: String) -> Boolean
    ): String {
        // An empty slug, e.g. from a name of only "/:*", becomes "profile".
        val root = slugify(displayName).ifEmpty { "profile" }
        if (!isFolderTaken(root)) return root

        // After 998 taken candidates, error throws IllegalStateException.
        for (suffix in 2..999) {
            val suffixLabel = "-$suffix"
            // Keeps the result within the limit: "-2" allows 38 root characters, "-100" allows 36.
            val maxRootLen = MAX_IMPORT_FOLDER_LENGTH - suffixLabel.length
            // Re-trimming avoids a space or dot right before the suffix.
            val trimmedRoot = root.take(maxRootLen).trim('.', ' ')
            val candidate = "$trimmedRoot$suffixLabel"
            if (!isFolderTaken(candidate)) return candidate
        }

        error("Could not derive a free import folder name from '$displayName'")
    }
}
