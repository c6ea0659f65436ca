/*
 * Tests per-profile photo tags through the shared helpers api, newProfile, uploadPhoto, json and
 * problemType, each test on a fresh server from withServer. Tag names are checked in the form the
 * server stores them, and results are often compared as raw JSON text, so string values keep their
 * quotes. Tags belong to a profile rather than to a photo, so two profiles can tag the same photo
 * independently and each sees only its own tags.
 */
package com.elvaro.photobackup.server

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class TagsTest {
    /**
     * Returns the raw body of a profile's tag list, so tests compare exact JSON text such as
     * ["beach"].
     */
    private suspend fun ApplicationTestBuilder.tags(user: Int) = client.api(Get, "/users/$user/tags").bodyAsText()

    /**
     * Reads the tags of a photo as seen by the given profile; toString keeps the JSON quotes, so a
     * tag compares as "\"beach\"".
     */
    private suspend fun ApplicationTestBuilder.photoTags(user: Int, photo: Int) =
        client.api(Get, "/photos/$photo", profile = user).json().jsonObject.getValue("tags").jsonArray.map { it.toString() }

    /**
     * The ids view returns bare numbers in items, which are collected into a set so their order
     * does not matter.
     */
    private suspend fun ApplicationTestBuilder.tagPhotoIds(user: Int, tag: String) =
        client.api(Get, "/users/$user/tags/$tag/photos?view=ids").json().jsonObject.getValue("items").jsonArray.map { it.toString().toInt() }.toSet()

    @Test
    fun `a tag is put on a photo, listed per profile, and taken off`() = withServer {
        val (ann, bob) = listOf(client.newProfile("Ann"), client.newProfile("Bob"))
        val photo = client.uploadPhoto(ann, 1)
        // The tag is sent as Beach and stored lower-cased as beach.
        assertEquals(HttpStatusCode.NoContent, client.api(Put, "/users/$ann/tags/Beach/photos/$photo").status)
        // Bob tags Ann's photo; his tag shows neither in Ann's list nor in the photo's tags as Ann
        // sees them.
        client.api(Put, "/users/$bob/tags/dog/photos/$photo")
        assertEquals("""["beach"]""", tags(ann))
        assertEquals(listOf("\"beach\""), photoTags(ann, photo))
        assertEquals(HttpStatusCode.NoContent, client.api(Delete, "/users/$ann/tags/beach/photos/$photo").status)
        assertEquals(emptyList(), photoTags(ann, photo))
        // Removing Ann's tag leaves Bob's tag on the same photo.
        assertEquals(listOf("\"dog\""), photoTags(bob, photo))
    }

    @Test
    fun `renaming a tag onto an existing one merges them`() = withServer {
        val ann = client.newProfile("Ann")
        val (p1, p2) = listOf(client.uploadPhoto(ann, 1), client.uploadPhoto(ann, 2))
        client.api(Put, "/users/$ann/tags/sea/photos/$p1")
        client.api(Put, "/users/$ann/tags/shore/photos/$p2")
        // Renaming onto a free name lower-cases it and reports merged false; renaming onto an
        // existing name joins both tags and reports merged true, leaving one tag over both photos.
        val renamed = client.api(Patch, "/users/$ann/tags/shore", """{"name":"Coast"}""")
        assertEquals("""{"name":"coast","merged":false}""", renamed.bodyAsText())
        val merged = client.api(Patch, "/users/$ann/tags/sea", """{"name":"coast"}""")
        assertEquals("""{"name":"coast","merged":true}""", merged.bodyAsText())
        assertEquals("""["coast"]""", tags(ann))
        assertEquals(setOf(p1, p2), tagPhotoIds(ann, "coast"))
    }

    @Test
    fun `setting a photo's tags replaces them as a whole`() = withServer {
        val ann = client.newProfile("Ann")
        val photo = client.uploadPhoto(ann, 1)
        client.api(Put, "/users/$ann/tags/old/photos/$photo")
        // The list is trimmed and lower-cased, duplicates joined and the empty entry dropped,
        // leaving sun and hill; the earlier tag old is gone because the list replaces all of the
        // photo's tags, and the response is the resulting tag array.
        val set = client.api(Put, "/users/$ann/photo-tags/$photo", """{"tags":[" Sun ","sun","hill",""]}""")
        assertEquals(HttpStatusCode.OK, set.status)
        assertEquals(setOf("\"sun\"", "\"hill\""), set.json().jsonArray.map { it.toString() }.toSet())
        assertEquals(setOf("\"sun\"", "\"hill\""), photoTags(ann, photo).toSet())
    }

    @Test
    fun `the photos of a tag are listed`() = withServer {
        val ann = client.newProfile("Ann")
        client.uploadPhoto(ann, 1)
        val p2 = client.uploadPhoto(ann, 2)
        client.api(Put, "/users/$ann/tags/hill/photos/$p2")
        val page = client.api(Get, "/users/$ann/tags/hill/photos").json().jsonObject
        // Items are photo objects; only the tagged p2 is listed and the total is 1, since p1
        // carries no tag.
        assertEquals(listOf("$p2"), page.getValue("items").jsonArray.map { it.jsonObject.getValue("id").toString() })
        assertEquals("1", page.getValue("page").jsonObject.getValue("total").toString())
        // Listing an unknown tag gives an empty set, not a 404, unlike renaming or deleting one.
        assertEquals(emptySet(), tagPhotoIds(ann, "nosuch"))
    }

    @Test
    fun `a tag is deleted from every photo`() = withServer {
        val ann = client.newProfile("Ann")
        val photo = client.uploadPhoto(ann, 1)
        client.api(Put, "/users/$ann/tags/hill/photos/$photo")
        // Deleting a tag removes it from the profile's list and from every photo it was on.
        assertEquals(HttpStatusCode.NoContent, client.api(Delete, "/users/$ann/tags/hill").status)
        assertEquals("[]", tags(ann))
        assertEquals(emptyList(), photoTags(ann, photo))
    }

    @Test
    fun `tags refuse reserved names, unknown tags and unknown photos`() = withServer {
        val ann = client.newProfile("Ann")
        val photo = client.uploadPhoto(ann, 1)
        client.api(Put, "/users/$ann/tags/hill/photos/$photo")
        // Refusals are collected in request order as "status type" strings; " Favourite" is
        // trimmed and lower-cased to the reserved favourite, so renaming onto it is refused just
        // as deleting it is, and photo 999 gives photo-not-found on all three photo calls.
        val refusals = listOf(
            client.api(Patch, "/users/$ann/tags/hill", """{"name":" Favourite"}"""),
            client.api(Delete, "/users/$ann/tags/favourite"),
            client.api(Patch, "/users/$ann/tags/nosuch", """{"name":"x"}"""),
            client.api(Delete, "/users/$ann/tags/nosuch"),
            client.api(Put, "/users/$ann/tags/hill/photos/999"),
            client.api(Delete, "/users/$ann/tags/hill/photos/999"),
            client.api(Put, "/users/$ann/photo-tags/999", """{"tags":["a"]}"""),
        ).map { "${it.status.value} ${it.problemType()}" }
        assertEquals(
            listOf("422 reserved-tag", "422 reserved-tag", "404 tag-not-found", "404 tag-not-found") +
                List(3) { "404 photo-not-found" },
            refusals,
        )
        // None of the refused calls changed the tag list.
        assertEquals("""["hill"]""", tags(ann))
    }

    @Test
    fun `a tag mutation sent twice with one Idempotency-Key replays the first answer`() = withServer {
        val ann = client.newProfile("Ann")
        client.api(Put, "/users/$ann/tags/beach/photos/${client.uploadPhoto(ann, 1)}")
        val first = client.api(Patch, "/users/$ann/tags/beach", """{"name":"shore"}""", key = "t1")
        // The replay answers with the stored 200 and body even though beach no longer exists after
        // the first rename.
        val second = client.api(Patch, "/users/$ann/tags/beach", """{"name":"shore"}""", key = "t1")
        assertEquals(HttpStatusCode.OK, second.status)
        assertEquals(first.bodyAsText(), second.bodyAsText())
        // Without a key the same request runs again and fails with 404, since beach is now shore.
        assertEquals(HttpStatusCode.NotFound, client.api(Patch, "/users/$ann/tags/beach", """{"name":"shore"}""").status)
    }
}
