/*
 * Declares user registration, lookup, display-name updates reported through ProfileUpdateOutcome,
 * media counts and row deletion; toUserDto maps a Users row to a UserDto.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.UserDto
import org.jetbrains.exposed.v1.core.ResultRow

interface UserRepository {
    fun isDisplayNameTaken(name: String, exceptId: Int? = null): Boolean
    fun isImportFolderTaken(folder: String): Boolean
    fun registerUser(displayName: String, importFolder: String? = null): UserDto?
    fun getAllUsers(): List<UserDto>
    fun getUser(userIdVal: Int): UserDto?
    fun userExists(userIdVal: Int): Boolean
    fun displayNameOf(userIdVal: Int): String?
    fun updateDisplayName(userIdVal: Int, newDisplayName: String): ProfileUpdateOutcome
    fun getMediaCounts(userIdVal: Int): Pair<Long, Long>

    /** Removes the user row. */
    fun deleteUserRow(userIdVal: Int): Boolean
}

/**
 * Reads the id's raw value plus three Users columns, so the row must come from Users with all four
 * selected.
 */
fun ResultRow.toUserDto(): UserDto = UserDto(
    id = this[Users.id].value,
    displayName = this[Users.displayName],
    importFolder = this[Users.importFolder],
    createdAt = this[Users.createdAt]
)
