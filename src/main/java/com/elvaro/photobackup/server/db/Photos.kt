package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

object Photos : IntIdTable("photos") {
    /**
     * Deleting a user cascades to their photo rows and tag links.
     */
    val userId = reference("user_id", Users, onDelete = ReferenceOption.CASCADE).index() // Owning user
    val filename = varchar("filename", 255)
    val originalFilename = varchar("original_filename", 255).nullable()
    val filepath = varchar("filepath", 500)
    val fileSize = long("file_size")
    /**
     * Sized for a 64-character hex SHA-256 digest.
     */
    val sha256 = varchar("sha256", 64).index()
    // Optional second hash of the file, usable as an additional duplicate-check key.
    val altSha256 = varchar("alt_sha256", 64).nullable().index()
    val captureTime = varchar("capture_time", 50).nullable().index()
    /**
     * Times are stored as text, so sorting and range filters compare strings.
     */
    val uploadTime = varchar("upload_time", 50).index()
    val latitude = double("latitude").nullable()
    val longitude = double("longitude").nullable()
    val locationName = varchar("location_name", 255).nullable()
    val cameraModel = varchar("camera_model", 255).nullable()
    val isVideo = bool("is_video").default(false)

    // Soft-delete flag and the time the photo was moved to trash.
    val isTrashed = bool("is_trashed").default(false).index()

    /**
     * Null while the photo is not trashed.
     */
    val trashedAt = varchar("trashed_at", 50).nullable().index()
}
