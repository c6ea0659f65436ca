/*
 * Carries a tag's resulting name; merged is false unless decoded input sets it.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class TagRenameResultDto(val name: String, val merged: Boolean = false)
