package com.elvaro.photobackup.server.installer

/**
 * Supported operating system platforms.
 */
enum class PlatformType { MACOS, LINUX, WINDOWS }
