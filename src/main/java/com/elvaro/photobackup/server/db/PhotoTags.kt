/*
 * Join table linking photos to tags; the composite key blocks duplicate pairs, and deleting a
 * photo or tag removes its links.
 */
package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.Table

object PhotoTags : Table("photo_tags") {
    val photoId = reference("photo_id", Photos, onDelete = ReferenceOption.CASCADE)
    val tagId = reference("tag_id", Tags, onDelete = ReferenceOption.CASCADE).index()
    override val primaryKey = PrimaryKey(photoId, tagId)
}
