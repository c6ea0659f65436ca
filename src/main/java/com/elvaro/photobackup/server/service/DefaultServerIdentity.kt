/*
 * Returns a persistent server id stored in a server_id file under the given root. If the file is
 * absent, unreadable or blank, a random UUID is generated and written there.
 */
package com.elvaro.photobackup.server.service

import java.io.File
import java.util.UUID
import org.slf4j.LoggerFactory

class DefaultServerIdentity : ServerIdentity {

    private val logger = LoggerFactory.getLogger(DefaultServerIdentity::class.java)
    private val fileName = "server_id"

    override fun getOrCreateServerId(rootDir: File): String {
        val idFile = File(rootDir, fileName)
        if (idFile.exists()) {
            runCatching {
                val existing = idFile.readText().trim()
                // This return leaves getOrCreateServerId directly. A blank file falls through to
                // regeneration.
                if (existing.isNotBlank()) return existing
            }.onFailure {
                logger.warn("Failed to read existing server_id file: ${it.message}")
            }
        }

        val newId = UUID.randomUUID().toString()
        // A write failure is only logged and the new id is still returned, so a later call will
        // produce a different id.
        runCatching {
            idFile.writeText(newId)
            logger.info("Generated new server identity: $newId")
        }.onFailure {
            logger.error("Failed to write server_id file: ${it.message}", it)
        }

        return newId
    }
}
