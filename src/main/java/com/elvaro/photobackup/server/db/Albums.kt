package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

/**
 * User-created groupings of photos.
 */
internal object Albums : IntIdTable("albums") {
    /**
     * Deleting a user deletes their albums, and through the AlbumPhotos cascade, their album
     * links.
     */
    val userId = reference("user_id", Users, onDelete = ReferenceOption.CASCADE).index()
    val name = varchar("name", 100)
    val createdAt = varchar("created_at", 50)
    // Nullable cover photo. The ON DELETE SET NULL clause keeps the album
    // around when the photo is deleted.
    val coverPhotoId = reference("cover_photo_id", Photos, onDelete = ReferenceOption.SET_NULL).nullable()
}
