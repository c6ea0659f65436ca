package com.elvaro.photobackup.server.db

/**
 * Owner fields copied into each PhotoDto as ownerId and ownerName.
 */
data class PhotoOwner(val id: Int, val displayName: String)
