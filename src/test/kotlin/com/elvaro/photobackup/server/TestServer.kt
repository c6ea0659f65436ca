/*
 * Starts the server application in Ktor's test host on its own temporary folder and database for
 * each test, and tears it all down afterwards even when the test fails.
 */
package com.elvaro.photobackup.server

import com.elvaro.photobackup.server.config.ServerConfig
import com.elvaro.photobackup.server.db.DbManager
import com.elvaro.photobackup.server.di.serverModule
import com.elvaro.photobackup.server.routes.configureRouting
import io.ktor.server.application.install
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import java.nio.file.Files
import org.koin.core.context.stopKoin
import org.koin.ktor.plugin.Koin

/**
 * Runs [block] against the application joined as `main` joins it (Koin `serverModule`,
 * `installServerPlugins`, `configureRouting`) on a fresh temporary storage root.
 */
fun withServer(
    configure: (ServerConfig) -> ServerConfig = { it },
    block: suspend ApplicationTestBuilder.(root: File) -> Unit,
) {
    val root = Files.createTempDirectory("photobackup-test").toFile()
    // Tests pass configure to change the defaults, for example to switch on hard delete or the TV
    // pages.
    val config = configure(ServerConfig.default(root))
    // The database file sits inside the temporary root, so deleting the root at the end removes it
    // too.
    val dbManager = DbManager(File(root, "photobackup.db").absolutePath)
    try {
        testApplication {
            application {
                // Koin and the routes are given the same pools from dbManager.
                install(Koin) { modules(serverModule(dbManager.pools)) }
                installServerPlugins()
                configureRouting(config, dbManager.pools)
            }
            block(root)
        }
    } finally {
        // The services live in Koin's global context, which tests also read, so it is stopped here
        // so that the next withServer, including a second one inside the same test, starts with a
        // new context.
        stopKoin()
        // The database is closed before the folder holding its file is deleted.
        dbManager.close()
        root.deleteRecursively()
    }
}
