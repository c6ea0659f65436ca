/*
 * Checks the server's front gate. The /api/v2 discovery document is readable without a password,
 * while other API routes answer 401 until X-Server-Password matches the configured password.
 * Refusals come back as problem JSON that echoes the caller's X-Request-ID. A second test installs
 * a throwing route to check that an IOException becomes a 500 problem.
 */
package com.elvaro.photobackup.server

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DiscoveryAndGateTest {
    @Test
    fun `discovery is open, the rest of the API needs the server password`() = withServer({ it.copy(password = "s3cret") }) { root ->
        val discovery = client.get("/api/v2")
        assertEquals(HttpStatusCode.OK, discovery.status)
        val doc = Json.parseToJsonElement(discovery.bodyAsText()).jsonObject
        assertTrue(doc.getValue("passwordRequired").jsonPrimitive.boolean)
        // storagePath must equal the absolute path of the root directory that withServer hands to
        // the test.
        assertEquals(root.absolutePath, doc.getValue("storagePath").jsonPrimitive.content)
        assertTrue(doc.getValue("serverId").jsonPrimitive.content.isNotBlank())
        assertNotNull(discovery.headers["X-Request-ID"])

        val refused = client.get("/api/v2/users") { header("X-Request-ID", "abc-1") }
        assertEquals(HttpStatusCode.Unauthorized, refused.status)
        // substringBefore drops any charset parameter, so only the media type is compared.
        assertEquals("application/problem+json", refused.headers["Content-Type"]?.substringBefore(';'))
        assertEquals("abc-1", refused.headers["X-Request-ID"])

        val wrong = client.get("/api/v2/users") { header("X-Server-Password", "nope") }
        assertEquals(HttpStatusCode.Unauthorized, wrong.status)

        val allowed = client.get("/api/v2/users") { header("X-Server-Password", "s3cret") }
        assertEquals(HttpStatusCode.OK, allowed.status)
        // No profiles have been created yet, so the user list is an empty JSON array.
        assertEquals("[]", allowed.bodyAsText())
    }

    @Test
    fun `an IOException in a route answers 500 as a problem`() = withServer {
        // The failing route is added to the running test application for this test only.
        application { routing { get("/io-failure") { throw IOException("Input/output error") } } }
        val failed = client.get("/io-failure")
        assertEquals(HttpStatusCode.InternalServerError, failed.status)
        assertEquals("application/problem+json", failed.headers["Content-Type"]?.substringBefore(';'))
    }
}
