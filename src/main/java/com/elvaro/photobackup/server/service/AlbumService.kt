package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.db.AlbumUpdateOutcome

/**
 * Album management: creation, updating, deletion, and adding photos to albums.
 */
interface AlbumService {

    /** Creates a new album for a profile. */
    fun createAlbum(ownerId: Int, name: String): AlbumCreateOutcome

    /**
     * Renames and/or sets the cover on an album.
     *
     * @param albumIdVal album to update
     * @param newName new display name, or `null` to leave it unchanged
     * @param newCoverPhotoId photo to set as cover, or `null` to leave it unchanged
     * @param operatorId id of the acting user, or null
     */
    fun updateAlbum(
        albumIdVal: Int,
        newName: String?,
        newCoverPhotoId: Int?,
        operatorId: Int?
    ): AlbumUpdateOutcome

    /**
     * Deletes an album. Returns `true` if it existed and was removed, `false` otherwise.
     */
    fun deleteAlbum(albumIdVal: Int, operatorId: Int?): Boolean


    /**
     * Adds existing photos/videos to an album.
     *
     * @return the number of items added, or `null` if the album does not exist
     */
    fun addPhotosToAlbum(albumIdVal: Int, photoIds: List<Int>, operatorId: Int?): Int?

    /**
     * Adds ONE existing photo/video to an album — idempotent (already a member is a success). The
     * single-item analogue of [addPhotosToAlbum].
     */
    fun addPhotoToAlbum(albumIdVal: Int, photoIdVal: Int, operatorId: Int?): AlbumPhotoAddOutcome

    /**
     * Removes ONE item from an album. Only the membership is removed — the master photo/video is
     * untouched. Returns `true` when the album was found (whether or not the item was a member),
     * `false` when the album does not exist.
     */
    fun removePhotoFromAlbum(albumIdVal: Int, photoIdVal: Int, operatorId: Int?): Boolean
}
