/*
 * Stores and reads user profiles in the Users table, running each operation inside a read or write
 * transaction from dbProvider. Registration and renaming follow the same steps: trim the name,
 * validate it with ProfileValidator, reject case-insensitive duplicates through
 * isDisplayNameTaken, and only then write. Registration also picks an import folder, generating a
 * unique one when none is supplied. getMediaCounts reads the Photos table instead of Users.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.UserDto
import com.elvaro.photobackup.server.service.ProfileValidator
import com.elvaro.photobackup.server.util.ImportFolderUtils
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.neq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.slf4j.LoggerFactory
import java.time.Instant

class ExposedUserRepository(private val dbProvider: DatabaseProvider) : UserRepository {
    private val logger = LoggerFactory.getLogger(ExposedUserRepository::class.java)

    override fun isImportFolderTaken(folder: String): Boolean = dbProvider.readTransaction {
        Users.selectAll().where { Users.importFolder eq folder }.any()
    }

    /**
     * Loads every row except the excluded id (Op.TRUE when exceptId is null) and compares names in
     * Kotlin, ignoring case, against the trimmed input, so "Ana" matches a stored "ana".
     */
    override fun isDisplayNameTaken(name: String, exceptId: Int?): Boolean = dbProvider.readTransaction {
        Users.selectAll()
            .where { if (exceptId != null) Users.id neq exceptId else Op.TRUE }
            .any { it[Users.displayName].equals(name.trim(), ignoreCase = true) }
    }

    override fun registerUser(displayName: String, importFolder: String?): UserDto? = dbProvider.writeTransaction {
        val name = displayName.trim()
        // A non-null result is a validation error; registration returns null without the reason,
        // unlike updateDisplayName.
        if (ProfileValidator.validateDisplayName(name) != null) return@writeTransaction null

        if (isDisplayNameTaken(name)) {
            logger.info("registerUser: a profile called '{}' already exists", name)
            return@writeTransaction null
        }

        // A caller-supplied folder is stored as given; only a generated folder is checked against
        // existing ones through isImportFolderTaken.
        val folder = importFolder ?: ImportFolderUtils.uniqueImportFolder(name) { isImportFolderTaken(it) }
        // The timestamp is kept as the ISO-8601 text of Instant, the same string returned in the
        // DTO.
        val now = Instant.now().toString()
        val newId = Users.insertAndGetId {
            it[Users.displayName] = name
            it[Users.importFolder] = folder
            it[createdAt] = now
        }.value

        logger.info("registerUser: profile '{}' registered with id {} and import folder '{}'", name, newId, folder)
        UserDto(id = newId, displayName = name, importFolder = folder, createdAt = now)
    }

    override fun getAllUsers(): List<UserDto> = dbProvider.readTransaction {
        Users.selectAll().orderBy(Users.id to SortOrder.ASC).map { it.toUserDto() }
    }

    override fun getUser(userIdVal: Int): UserDto? = dbProvider.readTransaction {
        Users.selectAll().where { Users.id eq userIdVal }.firstOrNull()?.toUserDto()
    }

    override fun userExists(userIdVal: Int): Boolean = dbProvider.readTransaction {
        Users.selectAll().where { Users.id eq userIdVal }.any()
    }

    override fun displayNameOf(userIdVal: Int): String? = Users.selectAll().where { Users.id eq userIdVal }
        .firstOrNull()?.get(Users.displayName)

    override fun updateDisplayName(userIdVal: Int, newDisplayName: String): ProfileUpdateOutcome =
        dbProvider.writeTransaction {
            // Existence is checked first, so an unknown id yields NotFound even when the new name
            // would also be invalid.
            if (!Users.selectAll().where { Users.id eq userIdVal }.any()) {
                logger.warn("updateDisplayName: profile {} does not exist", userIdVal)
                return@writeTransaction ProfileUpdateOutcome.NotFound
            }

            val name = newDisplayName.trim()
            ProfileValidator.validateDisplayName(name)?.let { error ->
                return@writeTransaction ProfileUpdateOutcome.Rejected(error)
            }

            // Excluding the profile's own id lets it keep its name or change only the casing, such
            // as "ana" to "Ana".
            if (isDisplayNameTaken(name, exceptId = userIdVal)) {
                return@writeTransaction ProfileUpdateOutcome.Rejected("Another profile is already called '$name'.")
            }

            Users.update({ Users.id eq userIdVal }) {
                it[displayName] = name
            }
            logger.info("updateDisplayName: profile {} renamed to '{}'", userIdVal, name)

            // Re-reads the row so the returned DTO reflects what was stored.
            ProfileUpdateOutcome.Updated(
                Users.selectAll().where { Users.id eq userIdVal }.first().toUserDto()
            )
        }

    override fun getMediaCounts(userIdVal: Int): Pair<Long, Long> = dbProvider.readTransaction {
        val mediaCount = Photos.selectAll().where { Photos.userId eq userIdVal }.count()
        // Trashed photos are a subset of mediaCount; both counts come from the same read
        // transaction.
        val trashedCount = Photos.selectAll().where { (Photos.userId eq userIdVal) and (Photos.isTrashed eq true) }.count()
        Pair(mediaCount, trashedCount)
    }

    override fun deleteUserRow(userIdVal: Int): Boolean = dbProvider.writeTransaction {
        // True only when a row was removed, so an unknown id gives false; the user's
        // LibraryGenerations row is deleted with it through the cascade.
        Users.deleteWhere { Users.id eq userIdVal } > 0
    }
}
