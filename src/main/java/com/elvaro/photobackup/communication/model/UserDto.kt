/*
 * Serializable user record; createdAt stays a plain String, so no date parsing happens here.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Int,
    val displayName: String,
    val importFolder: String,
    val createdAt: String
)
