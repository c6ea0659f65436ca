/*
 * Holds the single new tag name sent when renaming a tag.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class TagRenameRequest(val name: String)
