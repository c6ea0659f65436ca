/*
 * Exercises profile creation, listing, renaming and deletion, the audit log and Idempotency-Key
 * replay over HTTP, each test on a fresh server from withServer, so profile ids start at 1 in
 * creation order. Requests go through sendName, which builds the displayName body and optionally
 * the key header, and jsonObject parses each response body. The idempotency tests reach into the
 * database through writeTransaction and IdempotencyLedger to age a stored key and purge it,
 * showing how requests behave once a key is gone.
 */
package com.elvaro.photobackup.server

import com.elvaro.photobackup.server.db.IdempotencyKeys
import com.elvaro.photobackup.server.db.writeTransaction
import com.elvaro.photobackup.server.service.IdempotencyLedger
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Parses the whole response body as one JSON object; an array or empty body makes it throw.
 */
private suspend fun HttpResponse.jsonObject(): JsonObject = Json.parseToJsonElement(bodyAsText()).jsonObject

/**
 * Sends a body holding only displayName with any HTTP method name; the name is pasted into the
 * JSON text as given, so padded or oversized names reach the server unchanged, and the
 * Idempotency-Key header is set only when a key is passed.
 */
private suspend fun HttpClient.sendName(method: String, path: String, name: String, key: String? = null) =
    request(path) {
        this.method = HttpMethod.parse(method)
        contentType(ContentType.Application.Json)
        setBody("""{"displayName":"$name"}""")
        key?.let { header("Idempotency-Key", it) }
    }

class ProfilesAuditIdempotencyTest {
    @Test
    fun `profiles are created with their folders, listed, renamed and deleted`() = withServer { root ->
        val ann = client.sendName("POST", "/api/v2/users", " Ann ")
        assertEquals(HttpStatusCode.Created, ann.status)
        // On a fresh database the first profile gets id 1, and the Location header points at it.
        assertEquals("/api/v2/users/1", ann.headers[HttpHeaders.Location])
        assertEquals("Ann", ann.jsonObject().getValue("displayName").jsonPrimitive.content)
        assertEquals(HttpStatusCode.Created, client.sendName("POST", "/api/v2/users", "Bob").status)
        // Creating a profile makes an import folder named after the display name and a storage
        // folder named after the id.
        assertTrue(File(root, "import/Ann").isDirectory && File(root, "storage/1").isDirectory)

        val list = Json.parseToJsonElement(client.get("/api/v2/users").bodyAsText()).jsonArray
        assertEquals(listOf("Ann", "Bob"), list.map { it.jsonObject.getValue("displayName").jsonPrimitive.content })

        val renamed = client.sendName("PATCH", "/api/v2/users/2", "Robert")
        assertEquals(HttpStatusCode.OK, renamed.status)
        assertEquals("Robert", client.get("/api/v2/users/2").jsonObject().getValue("displayName").jsonPrimitive.content)

        // Deleting Ann without a Profile-Id header answers 204, and her import folder is removed
        // with her.
        assertEquals(HttpStatusCode.NoContent, client.delete("/api/v2/users/1").status)
        assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/users/1").status)
        assertTrue(!File(root, "import/Ann").exists())
    }

    @Test
    fun `audit log lists actions newest first, pages with cursor and filters by user`() = withServer {
        client.sendName("POST", "/api/v2/users", "Ann")
        client.sendName("POST", "/api/v2/users", "Bob")
        client.sendName("PATCH", "/api/v2/users/1", "Anna")

        // Entries come newest first, so Ann's rename and then Bob's creation fill the first page
        // of two.
        val first = client.get("/api/v2/audit-logs?limit=2").jsonObject()
        val actions = first.getValue("items").jsonArray.map { it.jsonObject.getValue("action").jsonPrimitive.content }
        assertEquals(listOf("UPDATE_PROFILE", "CREATE_PROFILE"), actions)
        // The cursor from the first page fetches the rest, which is Ann's creation alone.
        val cursor = first.getValue("page").jsonObject.getValue("nextCursor").jsonPrimitive.content
        val rest = client.get("/api/v2/audit-logs?limit=2&cursor=$cursor").jsonObject().getValue("items").jsonArray
        assertEquals(listOf("Created profile 'Ann'"), rest.map { it.jsonObject.getValue("details").jsonPrimitive.content })

        // Filtering by user 1 leaves Ann's creation and rename, two entries.
        val ofAnn = client.get("/api/v2/audit-logs?userId=1").jsonObject().getValue("items").jsonArray
        assertEquals(2, ofAnn.size)
    }

    @Test
    fun `a rename sent twice with one key changes once and answers the same body, until the key expires`() = withServer {
        client.sendName("POST", "/api/v2/users", "Ann")
        val once = client.sendName("PATCH", "/api/v2/users/1", "Anna", key = "rename-1")
        // The same key with the same body does not run the rename again; it answers with the
        // stored status and body.
        val twice = client.sendName("PATCH", "/api/v2/users/1", "Anna", key = "rename-1")
        assertEquals(HttpStatusCode.OK, twice.status)
        assertEquals(once.bodyAsText(), twice.bodyAsText())
        // Only one UPDATE_PROFILE entry exists, so the replay wrote no audit entry.
        val updates = client.get("/api/v2/audit-logs").jsonObject().getValue("items").jsonArray
            .count { it.jsonObject.getValue("action").jsonPrimitive.content == "UPDATE_PROFILE" }
        assertEquals(1, updates)

        // The hourly purge drops keys past their retention; the key then runs the mutation again.
        writeTransaction {
            // Setting createdAt far in the past makes the key expired, so purgeExpired removes it
            // and reports exactly one.
            IdempotencyKeys.update({ IdempotencyKeys.key eq "rename-1" }) { it[createdAt] = "2000-01-01T00:00:00Z" }
        }
        assertEquals(1, IdempotencyLedger.purgeExpired())
        // With the key gone, this rename to Ann runs for real and stores a new answer under
        // rename-1; the next call with that key replays it instead of renaming to Anneli, so the
        // name stays Ann.
        client.sendName("PATCH", "/api/v2/users/1", "Ann", key = "rename-1")
        client.sendName("PATCH", "/api/v2/users/1", "Anneli", key = "rename-1")
        assertEquals("Ann", client.get("/api/v2/users/1").jsonObject().getValue("displayName").jsonPrimitive.content)
    }

    @Test
    fun `a create retried with its key replays the first answer, a new key with that name is refused`() = withServer {
        val once = client.sendName("POST", "/api/v2/users", "Dee", key = "new-1")
        // Retrying the create with key new-1 returns the first 201 and body without making a
        // second profile.
        val twice = client.sendName("POST", "/api/v2/users", "Dee", key = "new-1")
        assertEquals(HttpStatusCode.Created, twice.status)
        assertEquals(once.bodyAsText(), twice.bodyAsText())
        // A fresh key runs the create again, which is refused with 409 because Dee is already
        // taken; only one profile exists afterwards.
        assertEquals(HttpStatusCode.Conflict, client.sendName("POST", "/api/v2/users", "Dee", key = "new-2").status)
        assertEquals(1, Json.parseToJsonElement(client.get("/api/v2/users").bodyAsText()).jsonArray.size)
    }

    @Test
    fun `a deleted profile's audit entry names the profile that deleted it`() = withServer {
        client.sendName("POST", "/api/v2/users", "Ann")
        client.sendName("POST", "/api/v2/users", "Bob")
        client.sendName("POST", "/api/v2/users", "Cy")
        // Bob, id 2, deletes Cy while named in Profile-Id; Ann is deleted next with no header at
        // all.
        client.delete("/api/v2/users/3") { header("Profile-Id", "2") }
        client.delete("/api/v2/users/1")
        val deletions = client.get("/api/v2/audit-logs").jsonObject().getValue("items").jsonArray
            .map { it.jsonObject }.filter { it.getValue("action").jsonPrimitive.content == "DELETE_PROFILE" }
        // Newest first: Ann's deletion, made with no acting profile, shows actorName Unknown, and
        // Cy's shows Bob.
        assertEquals(listOf("Unknown", "Bob"), deletions.map { it.getValue("actorName").jsonPrimitive.content })
    }

    @Test
    fun `bad, taken and unknown profiles and a profile holding photos are refused`() = withServer {
        client.sendName("POST", "/api/v2/users", "Ann")
        client.sendName("POST", "/api/v2/users", "Bob")
        fun typeOf(body: JsonObject) = body.getValue("type").jsonPrimitive.content

        // A blank name and a 31-character name are both refused, on create and on rename alike.
        for (bad in listOf("   ", "x".repeat(31))) {
            val created = client.sendName("POST", "/api/v2/users", bad)
            assertEquals(HttpStatusCode.UnprocessableEntity, created.status)
            assertEquals("invalid-profile-name", typeOf(created.jsonObject()))
            val renamed = client.sendName("PATCH", "/api/v2/users/1", bad)
            assertEquals(HttpStatusCode.UnprocessableEntity, renamed.status)
            assertEquals("invalid-profile-name", typeOf(renamed.jsonObject()))
        }
        // Names clash regardless of case: ann and ANN both collide with Ann, on create and on
        // rename.
        val taken = client.sendName("POST", "/api/v2/users", "ann")
        assertEquals(HttpStatusCode.Conflict, taken.status)
        assertEquals("profile-name-taken", typeOf(taken.jsonObject()))
        val takenRename = client.sendName("PATCH", "/api/v2/users/2", "ANN")
        assertEquals(HttpStatusCode.Conflict, takenRename.status)
        assertEquals("profile-name-taken", typeOf(takenRename.jsonObject()))

        // All three requests are sent while the list is built, before any is checked; each targets
        // id 99, which was never created.
        for (unknown in listOf(client.get("/api/v2/users/99"), client.sendName("PATCH", "/api/v2/users/99", "Zed"),
            client.delete("/api/v2/users/99"))) {
            assertEquals(HttpStatusCode.NotFound, unknown.status)
            assertEquals("profile-not-found", typeOf(unknown.jsonObject()))
        }

        // The upload into Bob's profile leaves it holding one photo.
        val upload = client.submitFormWithBinaryData("/api/v2/users/2/photos", formData {
            append("file", jpeg(0), Headers.build {
                append(HttpHeaders.ContentDisposition, "filename=\"a.jpg\"")
                append(HttpHeaders.ContentType, "image/jpeg")
            })
        })
        assertEquals(HttpStatusCode.Created, upload.status)
        // Deleting a profile that still holds photos is refused with 409, the body reports
        // photoCount 1, and the profile remains readable.
        val refused = client.delete("/api/v2/users/2")
        assertEquals(HttpStatusCode.Conflict, refused.status)
        assertEquals("profile-not-empty", typeOf(refused.jsonObject()))
        assertEquals(1, refused.jsonObject().getValue("photoCount").jsonPrimitive.int)
        assertEquals(HttpStatusCode.OK, client.get("/api/v2/users/2").status)
    }
}
