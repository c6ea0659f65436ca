package com.elvaro.photobackup.server.db

/**
 * Owner fields copied into each PhotoDto as userId and userDisplayName.
 */
data class PhotoOwner(val id: Int, val displayName: String)
