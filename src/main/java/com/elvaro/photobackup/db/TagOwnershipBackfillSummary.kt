package com.elvaro.photobackup.db

/**
 * Outcome of [TagOwnershipBackfill.runOnce].
 *
 * @property claimed ownerless tags that kept their id and were assigned to their
 * lowest-id owning account.
 * @property split extra owned copies created for tags shared by several accounts;
 * each copy carries that account's photos.
 * @property orphansRemoved ownerless tags that labelled no photo at all, deleted.
 */
data class TagOwnershipBackfillSummary(
    val claimed: Int,
    val split: Int,
    val orphansRemoved: Int,
) {
    /**
     * True only if all three counts are zero. A run that only removes orphans is not empty.
     */
    val isEmpty: Boolean get() = claimed == 0 && split == 0 && orphansRemoved == 0

    /**
     * Stored as the marker's summary, e.g. "1 tag(s) claimed, 2 split across accounts, 0 orphan(s)
     * removed".
     */
    override fun toString(): String =
        "$claimed tag(s) claimed, $split split across accounts, $orphansRemoved orphan(s) removed"
}
