/*
 * Answers requests on the mounted route's own path with a discovery document built from the values
 * given when the route is installed, plus the build version.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.BuildInfo
import com.elvaro.photobackup.model.DiscoveryDocument

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

import java.io.File

/** GET — discovery document (password requirement, version, media root, TV flag). */
fun Route.discoveryRoutes(rootDir: File, serverPassword: String?, tvEnabled: Boolean) {
    get("") {
        // A null, empty or whitespace-only password is reported as not required.
        call.respond(
            HttpStatusCode.OK,
            DiscoveryDocument(
                requiresPassword = !serverPassword.isNullOrBlank(),
                appVersion = BuildInfo.VERSION,
                mediaRoot = rootDir.absolutePath,
                tvEnabled = tvEnabled,
            )
        )
    }
}
