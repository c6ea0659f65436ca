/*
 * Links albums to photos, one row per pair; deleting either the album or the photo deletes its
 * link rows.
 */
package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.Table

/**
 * Many-to-many link between albums and photos.
 */
internal object AlbumPhotos : Table("album_photos") {
    val albumId = reference("album_id", Albums, onDelete = ReferenceOption.CASCADE)
    val photoId = reference("photo_id", Photos, onDelete = ReferenceOption.CASCADE).index()
    /**
     * The composite key rejects adding the same photo to an album twice.
     */
    override val primaryKey = PrimaryKey(albumId, photoId)
}
