/*
 * Server ID lookup per root directory; the companion forwards calls to a DefaultServerIdentity
 * instance.
 */
package com.elvaro.photobackup.server.service

import java.io.File

interface ServerIdentity {
    fun getOrCreateServerId(rootDir: File): String

    companion object : ServerIdentity by DefaultServerIdentity()
}
