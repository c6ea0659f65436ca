/*
 * Serializable result that lists the hash strings reported as missing by a hash check.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class HashCheckResponse(
    val missingHashes: List<String>
)
