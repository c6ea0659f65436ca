/*
 * Declares tag operations on photos: adding, removing or bulk-setting a photo's tags, plus
 * renaming or deleting tags library-wide, each given the acting operator's id.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.db.TagUpdateOutcome

interface TagService {

    /**
     * audit defaults to true, so callers must pass false to turn it off.
     */
    fun addTagToPhoto(photoIdVal: Int, tagName: String, operatorId: Int, audit: Boolean = true): Boolean
    fun removeTagFromPhoto(photoIdVal: Int, tagName: String, operatorId: Int): Boolean

    /**
     * Bulk set tags for a photo.
     */
    fun setPhotoTags(photoIdVal: Int, tags: List<String>, operatorId: Int): SetPhotoTagsOutcome

    // ========================
    // Tag library management
    // ========================

    fun renameTag(oldName: String, newName: String, operatorId: Int): TagUpdateOutcome
    fun deleteTag(tagName: String, operatorId: Int): Boolean
}
