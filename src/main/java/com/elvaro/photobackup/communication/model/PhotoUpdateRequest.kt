package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so one request can set either alone.
 */
@Serializable
data class PhotoUpdateRequest(
    /** New capture time to set on the photo. */
    val captureTime: String? = null,
    /** When set, moves a photo into (true) or out of (false) the trash. */
    val trashed: Boolean? = null,
)
