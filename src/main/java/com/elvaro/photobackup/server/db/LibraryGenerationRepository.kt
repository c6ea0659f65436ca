package com.elvaro.photobackup.server.db

/**
 * Per-user library generation counter, which clients can read to detect that something in the library changed.
 */
interface LibraryGenerationRepository {
    /** This user's current library generation. */
    fun get(userIdVal: Int): Long

    /**
     * Same as [get], so implementations only need to provide get.
     */
    fun getLibraryGeneration(userIdVal: Int): Long = get(userIdVal)

    /** Bumps [userIdVal]'s library generation and returns the new value. */
    fun bump(userIdVal: Int): Long
}
