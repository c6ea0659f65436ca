package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.AlbumDto
import org.jetbrains.exposed.v1.core.ResultRow

/**
 * Same width as Albums.name.
 */
private const val MAX_NAME_LENGTH = 100

/**
 * Reads Users columns, so the row must come from a join with Users.
 */
fun ResultRow.toAlbumDto(itemCount: Long = 0): AlbumDto = AlbumDto(
    id = this[Albums.id].value,
    ownerId = this[Users.id].value,
    ownerName = this[Users.displayName],
    name = this[Albums.name],
    itemCount = itemCount,
    createdAt = this[Albums.createdAt],
    coverPhotoId = this[Albums.coverPhotoId]?.value
)
