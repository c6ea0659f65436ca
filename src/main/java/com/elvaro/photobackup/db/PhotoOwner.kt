package com.elvaro.photobackup.db

/**
 * A photo owner's id and display name.
 */
data class PhotoOwner(
    val id: Int,
    val displayName: String
)
