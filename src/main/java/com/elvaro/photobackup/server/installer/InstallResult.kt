/*
 * Carries an install run's outcome to its caller: the success flag, message, server URLs, log
 * text, and the storage and file locations used.
 */
package com.elvaro.photobackup.server.installer

import java.io.File

data class InstallResult(
    val success: Boolean,
    val message: String,
    val localUrl: String = "http://localhost:8080/app/",
    val networkUrl: String = "",
    val logContent: String = "",
    val storageRoot: String = "",
    val configFile: File? = null,
    val logFile: File? = null
)
