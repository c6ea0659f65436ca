package com.elvaro.photobackup.communication.model

import kotlinx.serialization.Serializable

/**
 * Discovery information reported by a server; every field has a default, so missing keys are tolerated.
 */
@Serializable
data class DiscoveryDocument(
    val name: String = "Fotoloka Server",
    val status: String = "online",
    val apiVersions: List<String> = listOf("v2"),
    val passwordRequired: Boolean = false,
    val version: String = "",
    val storagePath: String = "",
    val tvViewer: Boolean = false,
    val serverId: String = "",
    val hardDeleteAllowed: Boolean = false
)
