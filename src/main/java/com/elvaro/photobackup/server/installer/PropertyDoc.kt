package com.elvaro.photobackup.server.installer

/**
 * Descriptive metadata about a server configuration property.
 */
data class PropertyDoc(
    val key: String,
    val label: String,
    val explanation: String,
    val defaultValueDescription: String,
)
