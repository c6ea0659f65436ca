/*
 * Answers a GET on the route's own path with a discovery document describing this server. The
 * server id is resolved once, from the configured root directory, when the routes are built, and
 * is reused for every request. The other fields are read from the config and build info on each
 * call.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.DiscoveryDocument
import com.elvaro.photobackup.server.BuildInfo
import com.elvaro.photobackup.server.config.ServerConfig
import com.elvaro.photobackup.server.service.ServerIdentity
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/** Serves the server's discovery document. */
fun Route.discoveryRoutes(
    config: ServerConfig,
    serverIdentity: ServerIdentity,
) {
    // This runs at route registration rather than per request, so every response carries the same
    // id.
    val serverId = serverIdentity.getOrCreateServerId(config.rootDir)
    get("") {
        call.response.status(HttpStatusCode.OK)
        // passwordRequired is true only for a non-blank password, so an empty or whitespace
        // password counts as none; storagePath reports the root directory as an absolute path.
        call.respond(
            DiscoveryDocument(
                passwordRequired = !config.password.isNullOrBlank(),
                version = BuildInfo.VERSION,
                storagePath = config.rootDir.absolutePath,
                tvViewer = config.tvEnabled,
                serverId = serverId,
                hardDeleteAllowed = config.hardDeleteEnabled,
            ),
        )
    }
}
