/*
 * Serializable payload that carries a list of hash strings for a hash check.
 */
package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

@Serializable
data class HashCheckRequest(
    val hashes: List<String>
)
