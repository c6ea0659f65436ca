/*
 * Tests the photo feed endpoints against a seeded library: owner feed paging and sort, the
 * calendar rail, the photo index with its library generation, the album feed, and each query
 * filter. seed creates two profiles, six uploads with known capture times and one tag on two
 * photos. pageThrough follows nextCursor with limit 2, so paging runs across several requests.
 * Expected id lists are given in the order the server should serve them.
 */
package com.elvaro.photobackup.server

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

private suspend fun HttpClient.getJson(path: String): JsonObject =
    Json.parseToJsonElement(get(path) { header("Profile-Id", "1") }.bodyAsText()).jsonObject

/**
 * Feed items are photo objects while the ids view returns bare numbers; both shapes are mapped to
 * ints here.
 */
private fun JsonObject.ids(): List<Int> = getValue("items").jsonArray.map {
    (if (it is JsonObject) it.getValue("id") else it).jsonPrimitive.int
}

private suspend fun HttpClient.upload(userId: Int, name: String, captureTime: String?, shade: Int) {
    val bytes = ByteArrayOutputStream().also {
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        // Every pixel takes one shade, and seed gives each photo a different shade, so no two
        // uploads have the same content.
        for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, shade)
        ImageIO.write(image, "jpg", it)
    }.toByteArray()
    val response = submitFormWithBinaryData("/api/v2/users/$userId/photos", formData {
        append("file", bytes, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$name\"") })
        // captureTime is sent as a form field only when given; the upload without it is the
        // undated photo.
        captureTime?.let { append("captureTime", it) }
    })
    // The response body is the failure message, so a refused upload shows the server's reason.
    assertEquals(HttpStatusCode.Created, response.status, response.bodyAsText())
}

/**
 * Ann (1) holds photos 1-5: two in March 2021, one on 2022-07-04, a video on 2022-07-05 and one
 * undated; photos 1 and 3 carry her tag "beach". Bob (2) holds photo 6 of 2021-03-07.
 */
private suspend fun HttpClient.seed() {
    // The upload and tag paths below assume these two profiles get ids 1 and 2.
    for (name in listOf("Ann", "Bob")) post("/api/v2/users") {
        contentType(ContentType.Application.Json); setBody("""{"displayName":"$name"}""")
    }
    upload(1, "a.jpg", "2021-03-07T10:00:00", 0x200000)
    upload(1, "b.jpg", "2021-03-20T08:30:00", 0x400000)
    upload(1, "c.jpg", "2022-07-04T12:00:00", 0x600000)
    upload(1, "d.mp4", "2022-07-05T09:00:00", 0x800000)
    upload(1, "e.jpg", null, 0xA00000)
    upload(2, "f.jpg", "2021-03-07T11:00:00", 0xC00000)
    for (photo in listOf(1, 3)) {
        // The tag is put under profile 1's path, so it is that profile's tag.
        assertEquals(HttpStatusCode.NoContent, put("/api/v2/users/1/tags/beach/photos/$photo").status)
    }
}

/** Follows `nextCursor` page by page and returns the ids in the order served. */
private suspend fun HttpClient.pageThrough(query: String): List<Int> {
    val ids = mutableListOf<Int>()
    // An empty cursor asks for the first page.
    var cursor = ""
    do {
        val page = getJson("/api/v2/users/1/photos?limit=2$query&cursor=$cursor")
        ids += page.ids()
        // A missing, non-string or empty nextCursor ends the loop.
        cursor = page.getValue("page").jsonObject["nextCursor"]?.jsonPrimitive?.takeIf { it.isString }?.content.orEmpty()
    } while (cursor.isNotEmpty())
    return ids
}

class PhotoFeedTest {
    @Test
    fun `owner feed pages newest first with cursor, undated last`() = withServer {
        client.seed()
        // Newest first: 4 and 3 from the later year, then 2 and 1, with undated 5 last. Photo 6
        // belongs to profile 2 and never appears here.
        assertEquals(listOf(4, 3, 2, 1, 5), client.pageThrough(""))
        // total counts all five matching photos, not only the two on this page.
        assertEquals(5, client.getJson("/api/v2/users/1/photos?limit=2").getValue("page").jsonObject.getValue("total").jsonPrimitive.int)
    }

    @Test
    fun `calendar lists the years, months and days that hold photos`() = withServer {
        client.seed()
        assertEquals(
            """{"years":[{"year":2022,"months":[{"month":"07","days":["04","05"]}]},""" +
                """{"year":2021,"months":[{"month":"03","days":["07","20"]}]},{"year":0,"months":[]}]}""",
            client.get("/api/v2/users/1/photos/calendar").bodyAsText(),
        )
    }

    @Test
    fun `photo index lists the owner's ids with the library generation`() = withServer({ it.copy(hardDeleteEnabled = true) }) {
        client.seed()
        val before = client.getJson("/api/v2/users/1/photo-index")
        assertEquals(listOf(1, 2, 3, 4, 5), before.getValue("ids").jsonArray.map { it.jsonPrimitive.int })
        // A library nobody has deleted from yet is at generation 0.
        assertEquals(0L, before.getValue("generation").jsonPrimitive.long)

        // Hard delete is enabled for this test, so trashing photo 5 and then deleting it from the
        // trash removes it and raises the generation by one.
        client.delete("/api/v2/photos/5") { header("Profile-Id", "1") }
        client.delete("/api/v2/trash/5") { header("Profile-Id", "1") }
        val after = client.getJson("/api/v2/users/1/photo-index")
        assertEquals(listOf(1, 2, 3, 4), after.getValue("ids").jsonArray.map { it.jsonPrimitive.int })
        assertEquals(1L, after.getValue("generation").jsonPrimitive.long)
    }

    @Test
    fun `album feed answers the album's photos`() = withServer {
        client.seed()
        client.post("/api/v2/albums") {
            header("Profile-Id", "1"); contentType(ContentType.Application.Json); setBody("""{"name":"Trip","ownerId":1}""")
        }
        client.post("/api/v2/albums/1/photos") {
            header("Profile-Id", "1"); contentType(ContentType.Application.Json); setBody("""{"photoIds":[1,3,5,6]}""")
        }
        // The album feed is not scoped to one owner, so profile 2's photo 6 appears. It sorts
        // newest first with undated 5 last, and 6 comes before 1 because it was taken later the
        // same day.
        assertEquals(listOf(3, 6, 1, 5), client.getJson("/api/v2/albums/1/photos").ids())
        // Only photos 1 and 3 carry the tag, and the ascending sort puts 1 first.
        assertEquals(listOf(1, 3), client.getJson("/api/v2/albums/1/photos?tag=beach&sort=captureTime:asc").ids())
    }

    @Test
    fun `sort accepts captureTime only and each filter narrows the feed`() = withServer {
        client.seed()
        assertEquals(listOf(1, 2, 3, 4, 5), client.pageThrough("&sort=captureTime:asc"))
        val refused = client.get("/api/v2/users/1/photos?sort=name")
        // Any sort other than captureTime is refused with 422 invalid-parameter.
        assertEquals(HttpStatusCode.UnprocessableEntity, refused.status)
        assertEquals("invalid-parameter", Json.parseToJsonElement(refused.bodyAsText()).jsonObject.getValue("type").jsonPrimitive.content)

        val expected = mapOf(
            "year=2021" to listOf(2, 1),
            "year=2021&month=03&day=07" to listOf(1),
            "year=0" to listOf(5),
            "tag=Beach" to listOf(3, 1),
            "tag=unknown" to emptyList(),
            "mediaType=photos" to listOf(3, 2, 1, 5),
            "startDate=2022-01-01" to listOf(4, 3),
            "endDate=2021-12-31" to listOf(2, 1),
            "contributor=2" to emptyList(),
            "view=ids&year=2022" to listOf(4, 3),
        )
        for ((query, ids) in expected) {
            assertEquals(ids, client.getJson("/api/v2/users/1/photos?$query").ids(), query)
        }
        val idView = client.getJson("/api/v2/users/1/photos?view=ids&sort=captureTime:asc")
        // Without a filter the ids view is the whole library, in the requested ascending order.
        assertEquals(listOf(1, 2, 3, 4, 5), idView.getValue("items").jsonArray.map { it.jsonPrimitive.int })
    }
}
