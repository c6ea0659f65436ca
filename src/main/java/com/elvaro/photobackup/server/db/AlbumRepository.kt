package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.AlbumContributor
import com.elvaro.photobackup.communication.model.AlbumDto
import org.jetbrains.exposed.v1.core.ResultRow

interface AlbumRepository {
    fun createAlbum(userIdVal: Int, albumName: String): AlbumDto?
    fun getAlbumName(albumIdVal: Int): String?
    fun getAlbums(userIdVal: Int? = null, viewerId: Int? = null, limit: Int = 50, afterId: Int? = null): Pair<List<AlbumDto>, Boolean>
    fun getAlbum(albumIdVal: Int, viewerId: Int? = null): AlbumDto?
    /**
     * Distinct uploaders for an album, ordered by the earliest contribution.
     */
    fun getAlbumContributors(albumIdVal: Int): List<AlbumContributor>
    /**
     * Apply a partial update. `null` for either field means "leave alone"
     * — only provided fields are applied.
     */
    fun updateAlbum(albumIdVal: Int, newName: String?, newCoverPhotoId: Int?): AlbumUpdateOutcome
    fun addPhotosToAlbum(albumIdVal: Int, photoIds: List<Int>): Int
    /**
     * Album deletion cascades to its AlbumPhotos links; the photos themselves stay.
     */
    fun deleteAlbum(albumIdVal: Int): Int? // returns the number of items that were in the album
    fun removePhotoFromAlbum(albumIdVal: Int, photoIdVal: Int): Boolean
}

/**
 * Same width as Albums.name.
 */
internal const val MAX_NAME_LENGTH = 100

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
