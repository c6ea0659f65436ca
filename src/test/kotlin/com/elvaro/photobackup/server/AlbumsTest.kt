/*
 * Exercises the album endpoints end to end on a test server started by withServer: creating,
 * listing, renaming, covers, adding and removing photos, deletion, refusals and idempotent replay.
 * Each test creates its own profiles, photos and albums through the shared helpers. It then reads
 * the album back with GET, so the checks cover the stored state and not only the mutation's reply.
 */
package com.elvaro.photobackup.server

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AlbumsTest {
    /**
     * The owner is sent both as ownerId in the body and as the Profile-Id header.
     */
    private suspend fun ApplicationTestBuilder.newAlbum(owner: Int, name: String = "Trip"): Int =
        client.api(Post, "/albums", """{"name":"$name","ownerId":$owner}""", owner).json().jsonObject.getValue("id").jsonPrimitive.int

    /**
     * Reads with Profile-Id 1, whichever profile owns the album.
     */
    private suspend fun ApplicationTestBuilder.album(id: Int): JsonObject =
        client.api(Get, "/albums/$id", profile = 1).json().jsonObject

    /**
     * Returns the primitive's text form, so a number comes back as "2" and a JSON null as "null",
     * which is how the cover checks compare them.
     */
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    @Test
    fun `an album is created and listed`() = withServer {
        val ann = client.newProfile("Ann")
        // The name carries surrounding spaces; the listing below expects it trimmed.
        val created = client.api(Post, "/albums", """{"name":"  Summer ","ownerId":$ann}""", ann)
        assertEquals(HttpStatusCode.Created, created.status)
        val id = created.json().jsonObject.getValue("id").jsonPrimitive.int
        assertEquals("/api/v2/albums/$id", created.headers["Location"])
        val items = client.api(Get, "/albums", profile = ann).json().jsonObject.getValue("items").jsonArray
        assertEquals(listOf("Summer"), items.map { it.jsonObject.str("name") })
    }

    @Test
    fun `an album is renamed and given a cover that is in it`() = withServer {
        val ann = client.newProfile("Ann")
        val (p1, p2) = listOf(client.uploadPhoto(ann, 1), client.uploadPhoto(ann, 2))
        val id = newAlbum(ann)
        client.api(Post, "/albums/$id/photos", """{"photoIds":[$p1,$p2]}""", ann)
        val res = client.api(Patch, "/albums/$id", """{"name":"Alps","coverPhotoId":$p2}""", ann)
        assertEquals(HttpStatusCode.OK, res.status)
        // The cover is checked twice: as the coverPhotoId field and as the id inside the embedded
        // coverPhoto object.
        assertEquals(listOf("Alps", "$p2", "$p2"), album(id).let { listOf(it.str("name"), it.str("coverPhotoId"), it.getValue("coverPhoto").jsonObject.str("id")) })
    }

    @Test
    fun `several photos are added at once and the contributors are both profiles`() = withServer {
        val (ann, bob) = listOf(client.newProfile("Ann"), client.newProfile("Bob"))
        val (pa, pb) = listOf(client.uploadPhoto(ann, 1), client.uploadPhoto(bob, 2))
        val id = newAlbum(ann)
        // 999 names no photo; it is skipped rather than failing the batch, so addedCount is 2 out
        // of 3 ids.
        val added = client.api(Post, "/albums/$id/photos", """{"photoIds":[$pa,$pb,999]}""", ann)
        assertEquals("""{"addedCount":2}""", added.bodyAsText())
        assertEquals("2", album(id).str("itemCount"))
        // Sent without Profile-Id; one contributor is expected for each profile owning a photo in
        // the album.
        val contributors = client.api(Get, "/albums/$id/contributors").json().jsonObject.getValue("items").jsonArray
        assertEquals(listOf("Ann", "Bob"), contributors.map { it.jsonObject.str("ownerName") })
    }

    @Test
    fun `one photo is put into an album and taken out again`() = withServer {
        val ann = client.newProfile("Ann")
        val photo = client.uploadPhoto(ann, 1)
        val id = newAlbum(ann)
        assertEquals(HttpStatusCode.NoContent, client.api(Put, "/albums/$id/photos/$photo", profile = ann).status)
        // Putting a photo into an album with no cover makes that photo the cover.
        assertEquals(listOf("1", "$photo"), album(id).let { listOf(it.str("itemCount"), it.str("coverPhotoId")) })
        assertEquals(HttpStatusCode.NoContent, client.api(Delete, "/albums/$id/photos/$photo", profile = ann).status)
        // Taking out the cover photo leaves the cover unset, which str renders as the text "null".
        assertEquals(listOf("0", "null"), album(id).let { listOf(it.str("itemCount"), it.str("coverPhotoId")) })
    }

    @Test
    fun `an album is deleted`() = withServer {
        val ann = client.newProfile("Ann")
        val id = newAlbum(ann)
        client.api(Put, "/albums/$id/photos/${client.uploadPhoto(ann, 1)}", profile = ann)
        assertEquals(HttpStatusCode.NoContent, client.api(Delete, "/albums/$id", profile = ann).status)
        assertEquals(HttpStatusCode.NotFound, client.api(Get, "/albums/$id").status)
    }

    @Test
    fun `albums refuse blank names, covers from outside and unknown ids`() = withServer {
        val ann = client.newProfile("Ann")
        val (inside, outside) = listOf(client.uploadPhoto(ann, 1), client.uploadPhoto(ann, 2))
        val id = newAlbum(ann)
        client.api(Put, "/albums/$id/photos/$inside", profile = ann)
        // Each refusal is reduced to "status type", so all ten can be compared in one assertion.
        val refusals = listOf(
            client.api(Post, "/albums", """{"name":"   ","ownerId":$ann}""", ann),
            client.api(Patch, "/albums/$id", """{"name":" "}""", ann),
            client.api(Patch, "/albums/$id", """{"coverPhotoId":$outside}""", ann),
            client.api(Get, "/albums/999"),
            client.api(Patch, "/albums/999", """{"name":"x"}""", ann),
            client.api(Delete, "/albums/999", profile = ann),
            client.api(Get, "/albums/999/contributors"),
            client.api(Post, "/albums/999/photos", """{"photoIds":[$inside]}""", ann),
            client.api(Put, "/albums/999/photos/$inside", profile = ann),
            client.api(Put, "/albums/$id/photos/999", profile = ann),
        ).map { "${it.status.value} ${it.problemType()}" }
        // The order matters: three 422s, then six requests on the unknown album, then the PUT of
        // photo 999 into an existing album, which answers photo-not-found.
        assertEquals(
            listOf("422 invalid-album-name", "422 invalid-album-name", "422 cover-not-a-member") +
                List(6) { "404 album-not-found" } + "404 photo-not-found",
            refusals,
        )
        // The refused rename and cover change left the album as it was: the default name, and the
        // cover set when the first photo was put in.
        assertEquals(listOf("Trip", "$inside"), album(id).let { listOf(it.str("name"), it.str("coverPhotoId")) })
    }

    @Test
    fun `an album mutation sent twice with one Idempotency-Key replays the first answer`() = withServer {
        val ann = client.newProfile("Ann")
        val body = """{"name":"Once","ownerId":$ann}"""
        val first = client.api(Post, "/albums", body, ann, key = "k1")
        // The same key and body again: the answer must come from the idempotency ledger, with the
        // first status and a byte-identical body.
        val second = client.api(Post, "/albums", body, ann, key = "k1")
        assertEquals(HttpStatusCode.Created, second.status)
        assertEquals(first.bodyAsText(), second.bodyAsText())
        // A single album in the listing shows that the replay created no second one.
        assertEquals(1, client.api(Get, "/albums").json().jsonObject.getValue("items").jsonArray.size)
    }
}
