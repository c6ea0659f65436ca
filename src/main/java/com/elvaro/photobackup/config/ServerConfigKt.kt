@file:JvmName("ServerConfigKt")

package com.elvaro.photobackup.config

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One logger for the whole config package; internal keeps it out of the public API.
 */
internal val logger: Logger = LoggerFactory.getLogger("com.elvaro.photobackup.Config")
