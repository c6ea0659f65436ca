/*
 * Stores one generation counter per user and reports 0 for a user that has no row yet. Reads and
 * bumps each run in their own transaction from the DatabaseProvider.
 */
package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory

/**
 * Exposed-backed implementation of [LibraryGenerationRepository].
 *
 * Keeps a per-user library generation counter that starts at 0 and is
 * incremented on each bump.
 */
class ExposedLibraryGenerationRepository(private val dbProvider: DatabaseProvider) : LibraryGenerationRepository {
    private val logger = LoggerFactory.getLogger(ExposedLibraryGenerationRepository::class.java)

    override fun get(userIdVal: Int): Long {
        return dbProvider.readTransaction {
            LibraryGenerations.selectAll()
                .where { LibraryGenerations.userId eq userIdVal }
                .firstOrNull()?.get(LibraryGenerations.generation) ?: 0L
        }
    }

    /**
     * Delegates to get, so both names return the same value.
     */
    override fun getLibraryGeneration(userIdVal: Int): Long = get(userIdVal)

    /**
     * The lookup and the following insert or update run inside one write transaction. The first
     * bump for a user inserts a row, and later bumps overwrite that row's value.
     */
    override fun bump(userIdVal: Int): Long {
        return dbProvider.writeTransaction {
            val existing = LibraryGenerations.selectAll()
                .where { LibraryGenerations.userId eq userIdVal }
                .firstOrNull()
            // A missing row counts as 0, so the first bump returns 1; a stored value of 4 becomes
            // 5.
            val nextGeneration = (existing?.get(LibraryGenerations.generation) ?: 0L) + 1L

            if (existing == null) {
                LibraryGenerations.insert {
                    it[LibraryGenerations.userId] = userIdVal
                    it[generation] = nextGeneration
                }
            } else {
                LibraryGenerations.update({ LibraryGenerations.userId eq userIdVal }) {
                    it[generation] = nextGeneration
                }
            }

            logger.info("Library generation for profile {} advanced to {}", userIdVal, nextGeneration)
            nextGeneration
        }
    }
}
