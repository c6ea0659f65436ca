/*
 * Coordinates shutdown with in-flight writes. Writers bracket their work with startWrite and
 * endWrite, which keep an atomic counter. initiateShutdown sets a volatile flag that makes later
 * startWrite calls fail, then polls the counter until it reaches zero or ten seconds pass.
 */
package com.elvaro.photobackup.server.service

import java.util.concurrent.atomic.AtomicInteger

import org.slf4j.LoggerFactory

object ShutdownManager {

    private val logger = LoggerFactory.getLogger(ShutdownManager::class.java)

    private val activeWrites = AtomicInteger(0)
    @Volatile
    private var isShuttingDown = false

    fun isShuttingDown(): Boolean = isShuttingDown

    /**
     * Callers must call endWrite only after a true result. On a false result the counter has
     * already been restored.
     */
    fun startWrite(): Boolean {
        // The write is counted before the flag is read, so a shutdown that has already read zero
        // active writes is always seen here.
        activeWrites.incrementAndGet()
        if (isShuttingDown) {
            activeWrites.decrementAndGet()
            logger.warn("Rejecting write operation: server is shutting down")
            return false
        }
        return true
    }

    fun endWrite() {
        activeWrites.decrementAndGet()
    }

    /**
     * Blocks the caller and checks every 500 ms, so it returns after about ten seconds at most,
     * even with writes still counted.
     */
    fun initiateShutdown() {
        isShuttingDown = true
        val startTime = System.currentTimeMillis()
        val timeoutMs = 10000L // 10 seconds timeout

        logger.info("Initiating graceful shutdown. Waiting for active write operations to complete...")

        while (activeWrites.get() > 0) {
            val elapsed = System.currentTimeMillis() - startTime
            if (elapsed >= timeoutMs) {
                logger.warn("Shutdown timeout reached! Exiting with {} operations still in progress.", activeWrites.get())
                break
            }
            logger.info("Waiting for {} active write operations to finish... ({}s elapsed)", activeWrites.get(), elapsed / 1000)
            Thread.sleep(500)
        }

        if (activeWrites.get() == 0) {
            logger.info("All write operations finished. Safe to shut down.")
        }
    }
}
