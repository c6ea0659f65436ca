/*
 * Serializable record of the server's identity, status and feature flags.
 */
package com.elvaro.photobackup.model

import kotlinx.serialization.Serializable

/**
 * Only the last four fields lack defaults and must be supplied.
 */
@Serializable
data class DiscoveryDocument(
    val name: String = "Fotoloka Server",
    val status: String = "online",
    val apiVersions: List<String> = listOf("v2"),
    val passwordRequired: Boolean,
    val version: String,
    val storagePath: String,
    val tvViewer: Boolean,
)
