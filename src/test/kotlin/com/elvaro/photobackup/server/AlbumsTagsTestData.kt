/*
 * Shared client-side helpers for the album and tag tests. They build JPEG payloads that differ
 * from one another, send JSON requests to the versioned API with optional profile and idempotency
 * headers, and read ids or problem types out of JSON replies. newProfile and uploadPhoto chain api
 * (or the multipart upload) with json, so a test can create a profile or a photo in one call and
 * get back the id the server assigned.
 */
package com.elvaro.photobackup.server

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A small JPEG whose bytes differ per [seed], so uploads are not taken as duplicates. */
fun jpeg(seed: Int): ByteArray {
    // Only pixel (0,0) takes a seed-derived colour and the rest stay black, so two seeds differ in
    // that one pixel before JPEG encoding.
    val img = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, seed * 0x10101 + 0x203040) }
    return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
}

/** Sends [method] to `/api/v2[path]` with an optional JSON [body], `Profile-Id` and `Idempotency-Key`. */
suspend fun HttpClient.api(
    method: HttpMethod,
    path: String,
    body: String? = null,
    profile: Int? = null,
    key: String? = null,
): HttpResponse = request("/api/v2$path") {
    this.method = method
    // Each header is added only when its argument is non-null, so a call without profile or key
    // sends neither header.
    profile?.let { header("Profile-Id", it) }
    key?.let { header("Idempotency-Key", it) }
    if (body != null) { contentType(ContentType.Application.Json); setBody(body) }
}

suspend fun HttpResponse.json(): JsonElement = Json.parseToJsonElement(bodyAsText())

/**
 * getValue throws when the body has no type member, so a reply that is not a problem fails the
 * test instead of yielding a default.
 */
suspend fun HttpResponse.problemType(): String = json().jsonObject.getValue("type").jsonPrimitive.content

suspend fun HttpClient.newProfile(name: String): Int =
    api(HttpMethod.Post, "/users", """{"displayName":"$name"}""").json().jsonObject.getValue("id").jsonPrimitive.int

/** Uploads one photo for [userId] as a multipart `file` part; returns its id. */
suspend fun HttpClient.uploadPhoto(userId: Int, seed: Int): Int =
    submitFormWithBinaryData("/api/v2/users/$userId/photos", formData {
        append("file", jpeg(seed), Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"p$seed.jpg\"") })
    }) { header("Profile-Id", userId) }.json().jsonObject.getValue("id").jsonPrimitive.int
