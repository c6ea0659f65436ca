/*
 * Tests the TV endpoints and the two browser pages. albumOfThree builds the data through the
 * ordinary API: one profile, three uploaded images of different colours and one album holding
 * them. The TV routes exist only when tvEnabled is set in the config, while the web page is served
 * either way.
 */
package com.elvaro.photobackup.server

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fills a 64×48 image with one colour and encodes it as JPEG, so each colour gives an upload with
 * different bytes.
 */
private fun jpeg(color: Color): ByteArray {
    val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { this.color = color; fillRect(0, 0, 64, 48); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

private suspend fun HttpClient.json(path: String): JsonObject = Json.parseToJsonElement(get(path).bodyAsText()).jsonObject

private suspend fun HttpClient.postJson(path: String, body: String): JsonObject =
    Json.parseToJsonElement(post(path) { contentType(ContentType.Application.Json); setBody(body) }.bodyAsText()).jsonObject

/** Creates a profile with three uploaded photos, all in one album; returns the album id. */
private suspend fun HttpClient.albumOfThree(): Int {
    val userId = postJson("/api/v2/users", """{"displayName":"Ann"}""").getValue("id").jsonPrimitive.int
    val ids = listOf(Color.RED, Color.GREEN, Color.BLUE).mapIndexed { i, color ->
        val response = submitFormWithBinaryData("/api/v2/users/$userId/photos", formData {
            append("file", jpeg(color), Headers.build {
                append(HttpHeaders.ContentType, "image/jpeg")
                append(HttpHeaders.ContentDisposition, "filename=\"p$i.jpg\"")
            })
        })
        Json.parseToJsonElement(response.bodyAsText()).jsonObject.getValue("id").jsonPrimitive.int
    }
    // Kotlin's list toString, as in [1, 2, 3], is also a valid JSON array, so the ids go straight
    // into the body.
    val albumId = postJson("/api/v2/albums", """{"ownerId":$userId,"name":"Holiday"}""").getValue("id").jsonPrimitive.int
    postJson("/api/v2/albums/$albumId/photos", """{"photoIds":$ids}""")
    return albumId
}

class TvAndPagesTest {
    @Test
    fun `TV api lists albums, pages an album by cursor, shuffles and serves renders`() = withServer({ it.copy(tvEnabled = true) }) {
        val albumId = client.albumOfThree()

        val album = Json.parseToJsonElement(client.get("/tv/api/albums").bodyAsText()).jsonArray.single().jsonObject
        assertEquals("Holiday", album.getValue("name").jsonPrimitive.content)
        assertEquals("Ann", album.getValue("owner").jsonPrimitive.content)
        assertEquals(3, album.getValue("itemCount").jsonPrimitive.int)

        val seen = mutableListOf<String>()
        // An empty cursor asks for the first page; with limit 2 and three photos the first page
        // holds two items with hasMore true and the second one item with hasMore false, and a
        // missing nextCursor becomes empty.
        var cursor = ""
        do {
            val page = client.json("/tv/api/albums/$albumId?limit=2&cursor=$cursor")
            page.getValue("items").jsonArray.forEach { seen += it.jsonObject.getValue("screenUrl").jsonPrimitive.content }
            val info = page.getValue("page").jsonObject
            cursor = info["nextCursor"]?.jsonPrimitive?.content.orEmpty()
        } while (info.getValue("hasMore").jsonPrimitive.boolean)
        // Three distinct screen URLs for three photos show that paging neither repeats nor skips a
        // photo.
        assertEquals(3, seen.toSet().size)

        // Shuffle returns a bare array capped by limit, here two of the three photos.
        val shuffled = Json.parseToJsonElement(client.get("/tv/api/shuffle?limit=2").bodyAsText()).jsonArray
        assertEquals(2, shuffled.size)
        val screen = client.get(seen.first())
        assertEquals(HttpStatusCode.OK, screen.status)
        // withoutParameters drops any parameter such as a charset, so only the media type is
        // compared.
        assertEquals(ContentType.Image.JPEG, screen.contentType()?.withoutParameters())
        val thumb = client.get(album.getValue("coverUrl").jsonPrimitive.content)
        assertEquals(HttpStatusCode.OK, thumb.status)

        val missing = client.get("/tv/api/albums/999")
        assertEquals(HttpStatusCode.NotFound, missing.status)
        assertEquals("album-not-found", Json.parseToJsonElement(missing.bodyAsText()).jsonObject.getValue("type").jsonPrimitive.content)
    }

    @Test
    fun `the TV page and the web page are served, the TV one only when TV is on`() {
        withServer({ it.copy(tvEnabled = true) }) {
            for ((page, title) in listOf("/tv" to "Photo TV", "/app" to "Photo Gallery")) {
                // A client copy that does not follow redirects exposes the 302 to the path with a
                // trailing slash; the page itself is then fetched at that path.
                val redirect = client.config { followRedirects = false }.get(page)
                assertEquals(HttpStatusCode.Found, redirect.status)
                assertEquals("$page/", redirect.headers[HttpHeaders.Location])
                val html = client.get("$page/")
                assertEquals(HttpStatusCode.OK, html.status)
                assertTrue(html.bodyAsText().contains("<title>$title</title>"))
            }
        }
        // With the default config the TV page and API answer 404 while the web page is still
        // served.
        withServer {
            assertEquals(HttpStatusCode.NotFound, client.get("/tv/").status)
            assertEquals(HttpStatusCode.NotFound, client.get("/tv/api/albums").status)
            assertEquals(HttpStatusCode.OK, client.get("/app/").status)
        }
    }
}
