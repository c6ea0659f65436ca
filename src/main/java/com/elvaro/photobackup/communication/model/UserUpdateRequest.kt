/*
 * Serializable body holding one displayName field, the same shape as UserCreateRequest.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class UserUpdateRequest(val displayName: String)
