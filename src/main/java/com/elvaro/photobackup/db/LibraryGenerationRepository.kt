package com.elvaro.photobackup.db

import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

/**
 * Reads and advances the per-user library generation counter.
 */
object LibraryGenerationRepository {
    private val logger = LoggerFactory.getLogger(LibraryGenerationRepository::class.java)

    /** Current generation for [userIdVal], 0 when no row exists yet. */
    fun get(userIdVal: Int): Long = readTransaction {
        LibraryGenerations.selectAll()
            .where { LibraryGenerations.userId eq userIdVal }
            .firstOrNull()?.get(LibraryGenerations.generation) ?: 0L
    }

    /**
     * Increment the generation for [userIdVal] and return the new value. The
     * row is inserted when the user has none yet.
     */
    fun bump(userIdVal: Int): Long = writeTransaction {
        val existing = LibraryGenerations.selectAll()
            .where { LibraryGenerations.userId eq userIdVal }
            .firstOrNull()
        // With no row the result is 1, and a stored 4 becomes 5.
        val newGeneration = (existing?.get(LibraryGenerations.generation) ?: 0L) + 1
        if (existing == null) {
            LibraryGenerations.insert {
                it[LibraryGenerations.userId] = userIdVal
                it[generation] = newGeneration
            }
        } else {
            // userId is the primary key, so this touches at most one row.
            LibraryGenerations.update({ LibraryGenerations.userId eq userIdVal }) {
                it[generation] = newGeneration
            }
        }
        logger.info("Library generation for profile {} advanced to {}", userIdVal, newGeneration)
        newGeneration
    }
}
