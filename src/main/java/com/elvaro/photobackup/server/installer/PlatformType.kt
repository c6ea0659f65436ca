package com.elvaro.photobackup.server.installer

/**
 * Supported operating system platforms.
 */
internal enum class PlatformType { MACOS, LINUX, WINDOWS }
