@file:JvmName("UserRepositoryKt")

package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.UserDto
import org.jetbrains.exposed.v1.core.ResultRow

/**
 * Maps a users row; the row must contain all four columns read here.
 */
fun ResultRow.toUserDto(): UserDto = UserDto(
    id = this[Users.id].value,
    displayName = this[Users.displayName],
    importFolder = this[Users.importFolder],
    createdAt = this[Users.createdAt]
)
