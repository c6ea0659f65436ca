/*
 * Boots the photo backup HTTP server. Unless an installer flag is passed, main loads the config,
 * prepares the root directory, database and screen cache, and starts discovery advertising. It
 * then builds an embedded Netty server whose module wires lifecycle hooks, a per-call logging
 * interceptor, Koin, the shared plugins and the routes. The maintenance daemon is created up front
 * but only started on ApplicationStarted; on ApplicationStopping it is interrupted and joined
 * before the database closes. For an explicit drive root, a second daemon stops the server and
 * process when the directory vanishes, and StatusPages turns failures into problem-detail
 * responses or debug logs for client disconnects.
 */
package com.elvaro.photobackup.server

import com.elvaro.photobackup.server.db.DbManager
import com.elvaro.photobackup.server.di.serverModule
import com.elvaro.photobackup.server.model.problem
import com.elvaro.photobackup.server.routes.configureRouting
import com.elvaro.photobackup.server.service.DiscoveryService
import com.elvaro.photobackup.server.service.IdempotencyLedger
import com.elvaro.photobackup.server.service.ScreenCacheManager
import com.elvaro.photobackup.server.service.ShutdownManager
import com.elvaro.photobackup.server.util.isStorageFull
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationStarted
import io.ktor.server.application.ApplicationStopping
import io.ktor.server.application.install
import io.ktor.server.application.serverConfig
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import java.io.File
import kotlin.system.exitProcess
import org.koin.ktor.plugin.Koin
import org.koin.logger.slf4jLogger
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shared by every function in this file, and reachable from elsewhere in the module because it is
 * internal.
 */
internal val logger: Logger = LoggerFactory.getLogger("com.elvaro.photobackup.Application")

fun main(args: Array<String> = arrayOf()) {
    // Route to the standalone installer wizard if explicitly requested (installer / update CLI).
    if (args.any { it == "--wizard" || it == "--update-install" || it == "--install" }) {
        // The installer takes over completely: returning here skips all the server setup below.
        com.elvaro.photobackup.server.installer.InstallWizard.main(args)
        return
    }

    // 1. Enforce IPv4-only network stack.
    System.setProperty("java.net.preferIPv4Stack", "true")
    // Set before the discovery socket and the Netty connector are created, since the JVM reads
    // these properties when networking first initializes.
    System.setProperty("java.net.preferIPv4Addresses", "true")

    // 2. Resolve the root backup directory from configuration.
    val config = com.elvaro.photobackup.server.config.ServerConfigLoader.load()
    val rootDir = config.rootDir
    // The root must exist before the database file and the screen cache directory are created
    // beneath it.
    if (!rootDir.exists()) {
        rootDir.mkdirs()
    }

    val dbFile = File(rootDir, "photobackup.db")
    val dbPath = dbFile.absolutePath
    // Its pools are handed to both the Koin module and the routing, so both work on the same
    // connections.
    val dbManager = DbManager(dbPath)
    ScreenCacheManager.init(File(rootDir, "storage/.screen"), config.screenCacheMaxMb)

    // The one port used by discovery advertising, the Netty connector and the tray manager.
    val port = 8080
    DiscoveryService.startAdvertising(port)

    // 6. Spawn maintenance worker.
    val maintenanceThread = createMaintenanceThread(rootDir)

    val server = embeddedServer(Netty, serverConfig {
        module {
            monitor.subscribe(ApplicationStarted) {
                // Started here rather than at creation so the first purge normally runs after the
                // module, including Koin, has been installed.
                maintenanceThread.start()
            }
            monitor.subscribe(ApplicationStopping) {
                logger.info("Server shutting down...")
                com.elvaro.photobackup.server.service.ServerTrayManager.remove()
                // Interrupting wakes the hourly sleep, and the InterruptedException ends the loop.
                // The join lets a purge that is running finish before the database is closed below.
                maintenanceThread.interrupt()
                maintenanceThread.join(10_000)
                // Discovery is stopped and the database closed only after the maintenance thread
                // has finished or its 10s join has timed out.
                ShutdownManager.initiateShutdown()
                DiscoveryService.stopAdvertising()
                dbManager.close()
                logger.info("Shutdown complete.")
            }

            // Log and track every response: method, path, status, profile id, and duration.
            intercept(ApplicationCallPipeline.ApplicationPhase.Monitoring) {
                val method = context.request.httpMethod.value
                val path = context.request.uri
                // Requests without the header are logged as "anonymous".
                val profileId = context.request.headers["Profile-Id"] ?: "anonymous"
                val startTime = System.currentTimeMillis()
                try {
                    // The finally block logs failed calls too; status can be null when nothing set
                    // one.
                    proceed()
                } finally {
                    val durationMs = System.currentTimeMillis() - startTime
                    val status = context.response.status()
                    logger.info(
                        "API Call | {} {} | Status: {} | User: {} ({}ms)",
                        method,
                        path,
                        status,
                        profileId,
                        durationMs
                    )
                }
            }

            // Koin dependency injection.
            install(Koin) {
                slf4jLogger()
                modules(serverModule(dbManager.pools))
            }

            // Installed after Koin and before the routes are configured.
            installServerPlugins()
            configureRouting(config, dbManager.pools)
        }
    }) {
        val cores = Runtime.getRuntime().availableProcessors()
        connector {
            this.port = port
        }
        // Scale event loop groups based on CPU availability
        connectionGroupSize = Math.max(2, cores / 2)
        workerGroupSize = Math.max(4, cores)
        callGroupSize = Math.max(4, cores)
    }

    // 7. Start periodic drive monitor if running with an explicit drive mount point
    if (config.rootIsExplicit) {
        val driveMonitorThread = Thread {
            try {
                while (true) {
                    Thread.sleep(3000)
                    if (!rootDir.exists() || !rootDir.isDirectory) {
                        logger.warn("[DriveMonitor] External drive root directory has disappeared/been ejected! Initiating graceful self-shutdown...")
                        DiscoveryService.stopAdvertising()
                        // Stopping the server fires the ApplicationStopping hook, which joins the
                        // maintenance thread and closes the database before exitProcess ends the
                        // JVM from this thread.
                        server.stop(1_000, 10_000)
                        logger.info("[DriveMonitor] Shutdown complete; exiting.")
                        exitProcess(0)
                    }
                }
            } catch (e: InterruptedException) {
                // Daemon thread exit
            }
        }
        driveMonitorThread.isDaemon = true
        driveMonitorThread.name = "DriveMonitorThread"
        // As a daemon it never keeps the JVM alive by itself; an interrupt ends the loop quietly.
        driveMonitorThread.start()
        logger.info("[DriveMonitor] Drive monitor thread successfully started. Watching: {}", rootDir.absolutePath)
    }

    // 8. Initialize Desktop System Tray Manager
    com.elvaro.photobackup.server.service.ServerTrayManager.initialize(rootDir, port) {
        // The tray callback stops the server with a 1s grace period and a 5s hard timeout,
        // triggering the same stopping hook.
        server.stop(1_000, 5_000)
    }

    // Blocks the main thread until the server stops.
    server.start(wait = true)
}

/** Background maintenance loop: idempotency and scan job purges (1h) and retention jobs (24h). */
private fun createMaintenanceThread(rootDir: File): Thread {
    // Each hour the idempotency and scan-job purges run in separate try blocks, so one failing
    // does not skip the other or the retention step.
    val thread = Thread {
        // Run trash/audit retention purge immediately on first boot.
        var ticksSinceTrashPurge = 24
        try {
            while (true) {
                try {
                    IdempotencyLedger.purgeExpired()
                } catch (e: Exception) {
                    logger.error("[Maintenance] Idempotency purge failed: {}", e.message, e)
                }

                try {
                    com.elvaro.photobackup.server.service.ScanJobRegistry.purgeExpired()
                } catch (e: Exception) {
                    logger.error("[Maintenance] Scan job purge failed: {}", e.message, e)
                }

                // The counter starts at 24, so retention runs on the first pass; once it succeeds
                // it is reset to 0 and then bumped to 1, reaching 24 again after 24 hourly sleeps.
                // If Koin is absent or the purge throws, the counter is not reset and retention is
                // retried the next hour.
                if (ticksSinceTrashPurge >= 24) {
                    logger.info("[Maintenance] Running retention purges...")
                    try {
                        // getOrNull avoids an exception when Koin has not been started yet.
                        val koin = org.koin.core.context.GlobalContext.getOrNull()
                        if (koin != null) {
                            val trashService = koin.get<com.elvaro.photobackup.server.service.TrashService>()
                            val auditRepo = koin.get<com.elvaro.photobackup.server.db.AuditLogRepository>()
                            // The trash purge receives the root directory and a retention value of
                            // 30; the audit purge receives 365 and returns how many entries it
                            // removed.
                            trashService.purgeExpiredTrash(rootDir, 30)
                            val auditPurged = auditRepo.purgeExpiredAuditLogs(365)
                            if (auditPurged > 0) logger.info("[Maintenance] purged {} expired audit entr(ies)", auditPurged)
                            ticksSinceTrashPurge = 0
                        } else {
                            logger.warn("[Maintenance] Koin application not initialized yet; deferring retention purge.")
                        }
                    } catch (e: Exception) {
                        logger.error("[Maintenance] Retention purge failed: {}", e.message, e)
                    }
                }
                ticksSinceTrashPurge++
                Thread.sleep(60 * 60 * 1000)
            }
        } catch (e: InterruptedException) {
            // Exit thread silently
        }
    }
    // Daemon, so a pending hourly sleep never blocks JVM exit.
    thread.isDaemon = true
    thread.name = "MaintenanceThread"
    return thread
}

/**
 * Ktor pipeline plugins: JSON, CORS, range requests, and error handling.
 */
fun io.ktor.server.application.Application.installServerPlugins() {
    install(ContentNegotiation) {
        json()
    }

    install(CORS) {
        // Any origin is accepted, but cross-origin requests may only send the headers listed here,
        // and browser scripts can read only the two exposed headers.
        anyHost()
        allowHeader("Content-Type")
        allowHeader("Profile-Id")
        allowHeader("Idempotency-Key")
        allowHeader("X-Request-ID")
        allowHeader("X-Server-Password")
        allowHeader("X-Password-Validation")
        exposeHeader("X-Request-ID")
        exposeHeader("Content-Disposition")
        allowMethod(HttpMethod.Get)
        allowMethod(HttpMethod.Post)
        allowMethod(HttpMethod.Put)
        allowMethod(HttpMethod.Patch)
        allowMethod(HttpMethod.Delete)
        allowMethod(HttpMethod.Options)
    }

    // HTTP byte range support
    install(PartialContent)

    // Structured error handling: problem details bodies
    install(StatusPages) {
        // These three exception types are always treated as the client going away: they are logged
        // at debug level and no response is attempted.
        exception<io.ktor.util.cio.ChannelWriteException> { call, _ ->
            logClientDisconnect(call)
        }
        exception<io.ktor.utils.io.ClosedByteChannelException> { call, _ ->
            logClientDisconnect(call)
        }
        exception<java.util.concurrent.CancellationException> { call, _ ->
            logClientDisconnect(call)
        }
        // The disconnect check comes first, so a broken-pipe IOException is not reported as 507 or
        // 500; storage-full errors become 507 Insufficient Storage.
        exception<java.io.IOException> { call, cause ->
            when {
                cause.isClientDisconnect() -> logClientDisconnect(call)
                cause.isStorageFull() -> {
                    logger.warn("IOException indicates storage is full: {}", cause.message)
                    call.problem(
                        io.ktor.http.HttpStatusCode.InsufficientStorage,
                        "insufficient-storage",
                        detail = cause.message ?: "Server storage is full: unable to store uploaded photo."
                    )
                }
                else -> {
                    logger.error("IOException in request processing: {}", cause.message, cause)
                    call.problem(
                        io.ktor.http.HttpStatusCode.InternalServerError,
                        "server-error",
                        detail = cause.message ?: "An unexpected server error occurred"
                    )
                }
            }
        }
        exception<io.ktor.server.plugins.BadRequestException> { call, cause ->
            call.problem(
                io.ktor.http.HttpStatusCode.BadRequest,
                "malformed-body",
                detail = cause.message ?: "The request body could not be read."
            )
        }
        // StatusPages uses the most specific registered handler, so this one only receives
        // exceptions not matched above.
        exception<Throwable> { call, cause ->
            try {
                call.problem(
                    io.ktor.http.HttpStatusCode.InternalServerError,
                    "server-error",
                    detail = cause.message ?: "An unexpected server error occurred"
                )
            } catch (responseErr: Throwable) {
                // Failures while sending the error response are ignored; the cause is logged below.
            }
            logger.error("Unhandled exception: {}", cause.message, cause)
        }
    }
}

/**
 * Debug level keeps routine client aborts out of the error log.
 */
internal fun logClientDisconnect(call: io.ktor.server.application.ApplicationCall) {
    logger.debug(
        "Client disconnected before the response finished: {} {}",
        call.request.local.method.value,
        call.request.local.uri
    )
}

/**
 * Walks at most 10 levels of the cause chain, matching disconnect exception types or message text.
 * Example: RuntimeException wrapping IOException("Broken pipe") returns true at the second level;
 * any message containing "closed" also matches.
 */
fun Throwable.isClientDisconnect(): Boolean {
    var cause: Throwable? = this
    var depth = 0
    while (cause != null && depth++ < 10) {
        if (cause is io.ktor.util.cio.ChannelWriteException ||
            cause is io.ktor.utils.io.ClosedByteChannelException ||
            cause is java.io.EOFException
        ) return true
        val msg = cause.message?.lowercase() ?: ""
        if (msg.contains("broken pipe") ||
            msg.contains("connection reset") ||
            msg.contains("closed")
        ) return true
        val next = cause.cause
        // A cause that points to itself ends the walk instead of repeating the same check.
        cause = if (next !== cause) next else null
    }
    return false
}
