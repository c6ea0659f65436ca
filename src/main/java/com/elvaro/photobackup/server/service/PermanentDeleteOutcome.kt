package com.elvaro.photobackup.server.service

/** Result of permanently deleting a trashed photo. */
sealed interface PermanentDeleteOutcome {
    /**
     * Being sealed, a when over these three cases must handle every one.
     */
    object Success : PermanentDeleteOutcome
    /** The caller is not allowed to delete the photo. */
    object Forbidden : PermanentDeleteOutcome
    /** Only photos already in the trash can be permanently deleted. */
    object NotInTrash : PermanentDeleteOutcome
}
