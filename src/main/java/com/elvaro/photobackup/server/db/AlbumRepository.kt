package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.AlbumContributor
import com.elvaro.photobackup.communication.model.AlbumDto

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
