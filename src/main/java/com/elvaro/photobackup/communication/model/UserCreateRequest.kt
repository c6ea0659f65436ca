/*
 * Serializable body whose only field is a non-null displayName string.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class UserCreateRequest(val displayName: String)
