/*
 * Declares per-user tag queries and the photo-tag mapping operations; mutations take the acting
 * user's id, and photo reads take a viewer id.
 */
package com.elvaro.photobackup.server.db

interface TagRepository {
    fun getAllTags(userIdVal: Int): List<String>
    fun addTagMapping(photoIdVal: Int, tagName: String, operatorId: Int): TagAddResult
    fun removeTagMapping(photoIdVal: Int, tagName: String, operatorId: Int): TagRemoveResult
    fun deleteTagAndMappings(tagName: String, operatorId: Int): Int
    fun addTagToPhoto(photoIdVal: Int, tagName: String, operatorId: Int): Boolean
    fun removeTagFromPhoto(photoIdVal: Int, tagName: String, operatorId: Int): Boolean
    /**
     * Renaming answers with TagUpdateOutcome, whose Renamed case flags whether tags were merged.
     */
    fun renameTag(oldName: String, newName: String, operatorId: Int): TagUpdateOutcome
    fun deleteTag(tagName: String, operatorId: Int): Boolean
    /**
     * The result maps each photo id to its tag names.
     */
    fun getTagsForPhotos(photoIds: List<Int>, viewerId: Int): Map<Int, List<String>>
    fun getTagsForPhoto(photoIdVal: Int, viewerId: Int): List<String>
    fun removePhotoTags(photoIdVal: Int): Int
}
