package com.elvaro.photobackup.server.installer

/**
 * Installation mode: fresh install, update of an existing installation, or exit.
 */
enum class InstallMode { FRESH_INSTALL, UPDATE, EXIT }
