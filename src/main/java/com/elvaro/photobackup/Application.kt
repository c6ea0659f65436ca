/*
 * Starts the photo backup server and keeps it running. The root directory is created first, then
 * the database file inside it is opened and legacy tags are purged, and the service is advertised
 * for discovery. A Netty engine is then built. Its module logs every call, installs the JSON,
 * CORS, range and error plugins, and registers the routes. Two daemon threads run beside it: an
 * hourly maintenance loop, and a drive monitor that runs only when the root was set explicitly.
 * The exception handlers use isClientDisconnect to log client hangups quietly instead of reporting
 * them as server errors.
 */
package com.elvaro.photobackup

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.config.ServerConfigLoader
import com.elvaro.photobackup.model.problem
import com.elvaro.photobackup.routes.configureRouting
import com.elvaro.photobackup.service.DiscoveryService
import com.elvaro.photobackup.service.IdempotencyLedger
import com.elvaro.photobackup.service.ScanJobRegistry
import com.elvaro.photobackup.service.ShutdownManager

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationStopping
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.application.serverConfig
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import io.ktor.util.cio.ChannelWriteException
import io.ktor.utils.io.ClosedByteChannelException

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.system.exitProcess

import org.slf4j.LoggerFactory

/**
 * Shared by main, the StatusPages handlers and logClientDisconnect, under one fixed logger name.
 */
private val logger = LoggerFactory.getLogger("com.elvaro.photobackup.Application")
fun main() {
    // These properties are set before any networking code runs, because the JVM reads them when
    // networking first starts; setting them after discovery or the engine opened sockets may have
    // no effect.
    System.setProperty("java.net.preferIPv4Stack", "true")
    System.setProperty("java.net.preferIPv4Addresses", "true")

    val serverConfig = ServerConfigLoader.load()
    val rootDir = serverConfig.rootDir
    // The same port value feeds both the discovery advertisement and the engine connector, so
    // clients are told the port the server really listens on.
    val port = 8080

    // Ensure the root directory exists before the database file is created inside it.
    rootDir.mkdirs()

    // Initialize the database
    val dbFile = File(rootDir, "photobackup.db")
    DbManager.initDatabase(dbFile.absolutePath)

    // Purge legacy auto-generated tags; a failure is only logged and retried on the next start.
    runCatching { DbManager.purgeLegacyAutoTags() }.onFailure { e ->
        logger.error("[LegacyTagPurge] failed, will retry next start: {}", e.message, e)
    }

    // Advertise the service for auto-discovery
    DiscoveryService.startAdvertising(port)

    val server = embeddedServer(Netty, serverConfig {
        module {
            // Register shutdown hook
            monitor.subscribe(ApplicationStopping) {
                logger.info("Server shutting down...")
                ShutdownManager.initiateShutdown()
                DiscoveryService.stopAdvertising()
                logger.info("Shutdown complete.")
            }

            // The Monitoring phase wraps the whole call, and the finally block logs even when
            // routing throws. The status can be null if nothing was set, and a missing Profile-Id
            // header is logged as "anonymous".
            intercept(ApplicationCallPipeline.Monitoring) {
                val method = call.request.httpMethod.value
                val uri = call.request.uri
                val user = call.request.headers["Profile-Id"] ?: "anonymous"
                val start = System.currentTimeMillis()

                try {
                    proceed()
                } finally {
                    val duration = System.currentTimeMillis() - start
                    val status = call.response.status()
                    logger.info("API Call | {} {} | Status: {} | User: {} ({}ms)", method, uri, status, user, duration)
                }
            }

            installServerPlugins()

            configureRouting(
                rootDir = rootDir,
                config = serverConfig,
            )
        }
    }) {
        connectors.add(EngineConnectorBuilder().apply { this.port = port })

        // Size the Netty thread groups from the number of available cores.
        val cores = Runtime.getRuntime().availableProcessors()
        // With 8 cores this gives 4 connection threads, 8 worker threads and 8 call threads; with
        // 2 cores the floors apply, giving 2, 4 and 4.
        connectionGroupSize = maxOf(2, cores / 2)
        workerGroupSize = maxOf(4, cores)
        callGroupSize = maxOf(4, cores)
    }

    // Background maintenance thread: hourly purge of expired idempotency and scan-job entries.
    val maintenanceThread = Thread {
        // Retention purges every 24 hours; idempotency purge every hour.
        val trashPurgeIntervalTicks = 24
        // Starting at the interval makes the first loop run the retention purges right at startup.
        var ticksSinceTrashPurge = trashPurgeIntervalTicks

        while (true) {
            try {
                IdempotencyLedger.purgeExpired()
            } catch (e: Exception) {
                logger.error("[Maintenance] Idempotency purge failed: {}", e.message, e)
            }

            try {
                ScanJobRegistry.purgeExpired()
            } catch (e: Exception) {
                logger.error("[Maintenance] Scan job purge failed: {}", e.message, e)
            }

            // Trace: the first pass runs the purge, resets to 0, and the increment below makes it
            // 1. The next 23 hourly passes count up to 24, so the purge runs again 24 hours later.
            if (ticksSinceTrashPurge >= trashPurgeIntervalTicks) {
                logger.info("[Maintenance] Running retention purges...")
                try {
                    DbManager.purgeExpiredTrash(rootDir, retentionDays = 30L)
                    val auditPurged = DbManager.purgeExpiredAuditLogs(retentionDays = 365L)
                    if (auditPurged > 0) {
                        logger.info("[Maintenance] purged {} expired audit entr(ies)", auditPurged)
                    }
                    // The reset happens only on success, so after a failed purge the counter stays
                    // at or above the interval and the purge retries one hour later.
                    ticksSinceTrashPurge = 0
                } catch (e: Exception) {
                    logger.error("[Maintenance] Retention purge failed: {}", e.message, e)
                }
            }
            ticksSinceTrashPurge++

            try {
                // The loop sleeps one hour between passes, and an interrupt ends the loop; as a
                // daemon thread it never keeps the JVM alive by itself.
                Thread.sleep(3_600_000L)
            } catch (_: InterruptedException) {
                break
            }
        }
    }.apply {
        isDaemon = true
        name = "MaintenanceThread"
        start()
    }

    // Only an explicitly configured root is watched; the default root was just created by mkdirs.
    if (serverConfig.rootIsExplicit) {
        Thread {
            while (true) {
                try {
                    Thread.sleep(3000L)
                } catch (e: InterruptedException) {
                    break
                }
                // The root is checked every 3 seconds. When it is gone, the engine gets a 1000 ms
                // grace period and a 10000 ms timeout, and exitProcess then ends the JVM even
                // though main is still blocked in start.
                if (!rootDir.exists() || !rootDir.isDirectory) {
                    logger.warn("[DriveMonitor] External drive root directory has disappeared/been ejected! Initiating graceful self-shutdown...")
                    DiscoveryService.stopAdvertising()
                    server.stop(1000, 10000)
                    logger.info("[DriveMonitor] Shutdown complete; exiting.")
                    exitProcess(0)
                }
            }
        }.apply {
            isDaemon = true
            name = "DriveMonitorThread"
            start()
        }
        logger.info("[DriveMonitor] Drive monitor thread successfully started. Watching: {}", rootDir.absolutePath)
    }

    // Blocks the main thread until the engine stops; the server value must already exist here
    // because the drive monitor thread captures it.
    server.start(wait = true)
}

fun Application.installServerPlugins() {
    install(ContentNegotiation) {
        json()
    }
    // Any origin may call the API, but only the listed request headers and methods pass preflight.
    install(CORS) {
        anyHost()
        allowHeader("Content-Type")
        allowHeader("Profile-Id")
        allowHeader("Idempotency-Key")
        allowHeader("X-Request-ID")
        allowHeader("X-Server-Password")
        allowHeader("X-Password-Validation")
        // Expose the server-assigned X-Request-ID so clients can read it back from responses.
        exposeHeader("X-Request-ID")
        // Browsers can read cross-origin response headers only through this explicit
        // allow-list, so the Content-Disposition header on file downloads must be exposed.
        exposeHeader(HttpHeaders.ContentDisposition)
        allowMethod(HttpMethod.Get)
        allowMethod(HttpMethod.Post)
        allowMethod(HttpMethod.Put)
        allowMethod(HttpMethod.Patch)
        allowMethod(HttpMethod.Delete)
        allowMethod(HttpMethod.Options)
    }
    // Lets clients fetch byte ranges of files through Range requests.
    install(PartialContent)
    // When several registered exception types match a cause, StatusPages uses the handler for the
    // closest type, so the disconnect types below do not fall through to the IOException or
    // Throwable handlers.
    install(StatusPages) {
        // Client-side socket disconnects are surfaced asynchronously while writing response
        // bodies. Netty reports this as ChannelWriteException; raw OS connections may report
        // broken-pipe/connection-reset instead. Treat all of them as normal hangups rather
        // than server errors.
        exception<ChannelWriteException> { call, _ ->
            logClientDisconnect(call)
        }
        exception<ClosedByteChannelException> { call, _ ->
            logClientDisconnect(call)
        }
        // Coroutine cancellation (CancellationException is a subclass of IllegalStateException)
        // can also be raised when the client disconnects — treat it as a regular hangup.
        exception<CancellationException> { call, _ ->
            logClientDisconnect(call)
        }
        // Other IOExceptions are only logged here; this handler writes no problem body.
        exception<IOException> { call, cause ->
            if (cause.isClientDisconnect()) {
                logClientDisconnect(call)
            } else {
                logger.error("IOException in request processing: {}", cause.message, cause)
            }
        }
        // Malformed request bodies (bad JSON from a client/script) should be client errors,
        // not opaque 500 server errors.
        exception<BadRequestException> { call, cause ->
            call.problem(
                message = cause.message ?: "The request body could not be read.",
                status = HttpStatusCode.BadRequest,
                errorCode = "malformed-body",
            )
        }
        // runCatching covers the case where the response can no longer be written, for example
        // because it was already started, so the error is still logged. The client receives the
        // exception message, or a generic one when it is null.
        exception<Throwable> { call, cause ->
            runCatching {
                call.problem(
                    message = cause.message ?: "An unexpected server error occurred",
                    status = HttpStatusCode.InternalServerError,
                    errorCode = "server-error",
                )
            }
            logger.error("Unhandled exception: {}", cause.message, cause)
        }
    }
}

/**
 * The method and URI are taken from request.local, the values the server itself received.
 */
private fun logClientDisconnect(call: ApplicationCall) {
    logger.debug(
        "Client disconnected before the response finished: {} {}",
        call.request.local.method.value,
        call.request.local.uri,
    )
}

/**
 * Walks the cause chain and matches either a known disconnect type or a message substring. For
 * example, IOException("Connection reset by peer") lowercases to text containing "connection
 * reset" and returns true, and any message containing "closed", such as "Stream closed", also
 * matches.
 */
fun Throwable.isClientDisconnect(): Boolean {
    var current: Throwable? = this
    var hops = 0
    // Cap the walk at ten hops so cause cycles can't loop forever.
    while (current != null && hops++ < 10) {
        when (current) {
            is ChannelWriteException,
            is ClosedByteChannelException,
            is EOFException,
            -> return true
        }
        val msg = current.message?.lowercase().orEmpty()
        if ("broken pipe" in msg || "connection reset" in msg || "closed" in msg) {
            return true
        }
        // takeUnless stops a throwable that names itself as its own cause; longer cycles are
        // stopped by the hop limit.
        current = current.cause?.takeUnless { it === current }
    }
    return false
}
