/*
 * Holds the counts from one purge run; runOnce logs its text form and stores it as the maintenance
 * summary.
 */
package com.elvaro.photobackup.db

/** What [LegacyTagPurge.runOnce] removed. */
data class LegacyTagPurgeSummary(
    val yearTags: Int,
    val coordinateTags: Int,
    val unmappedPhotos: Int,
    val clearedLocationNames: Int
) {
    /**
     * unmappedPhotos is not checked because mappings are deleted only for matched tags, so zero
     * tags means zero mappings.
     */
    val isEmpty: Boolean
        get() = yearTags == 0 && coordinateTags == 0 && clearedLocationNames == 0

    override fun toString(): String {
        return "$yearTags year tag(s), $coordinateTags coordinate tag(s), " +
            "$unmappedPhotos mapping(s), $clearedLocationNames coordinate location name(s)"
    }
}
