package com.elvaro.photobackup.server

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Test media and upload calls shared by the upload, scan, media and trash tests. */
object UploadTestData {
    /**
     * A [w]x[h] JPEG of one colour picked by [seed]; with [dateTimeOriginal] ("yyyy:MM:dd HH:mm:ss") it carries
     * EXIF: that DateTimeOriginal and the camera model "Cam".
     */
    fun jpeg(seed: Int, dateTimeOriginal: String? = null, w: Int = 64, h: Int = 48): ByteArray {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(seed * 0x2F4A1B and 0xFFFFFF); fillRect(0, 0, w, h); dispose() }
        val plain = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        if (dateTimeOriginal == null) return plain
        // APP1 "Exif": big-endian TIFF; IFD0 holds Model "Cam" and the Exif IFD pointer, the Exif IFD DateTimeOriginal.
        val tiff = java.nio.ByteBuffer.allocate(76).apply {
            put("MM".toByteArray()); putShort(42); putInt(8)
            putShort(2); putShort(0x0110); putShort(2); putInt(4); put("Cam\u0000".toByteArray())
            putShort(0x8769.toShort()); putShort(4); putInt(1); putInt(38); putInt(0)
            putShort(1); putShort(0x9003.toShort()); putShort(2); putInt(20); putInt(56); putInt(0)
            put(dateTimeOriginal.toByteArray()); put(0)
        }.array()
        val body = "Exif\u0000\u0000".toByteArray() + tiff
        val app1 = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), ((body.size + 2) shr 8).toByte(), (body.size + 2).toByte()) + body
        return plain.copyOfRange(0, 2) + app1 + plain.copyOfRange(2, plain.size)
    }

    fun sha256(bytes: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    suspend fun HttpResponse.json(): JsonObject = Json.parseToJsonElement(bodyAsText()).jsonObject

    suspend fun createProfile(client: HttpClient, name: String): Int =
        client.post("/api/v2/users") {
            contentType(ContentType.Application.Json)
            setBody("""{"displayName":"$name"}""")
        }.json().getValue("id").jsonPrimitive.int

    /** Multipart upload of [bytes] as the file part named [fileName], plus plain form [fields]. */
    suspend fun upload(
        client: HttpClient,
        userId: Int,
        fileName: String?,
        bytes: ByteArray,
        vararg fields: Pair<String, String>,
    ): HttpResponse = client.submitFormWithBinaryData(
        "/api/v2/users/$userId/photos",
        formData {
            fields.forEach { (k, v) -> append(k, v) }
            if (fileName != null) {
                append("file", bytes, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"") })
            }
        },
    )

    suspend fun uploadId(client: HttpClient, userId: Int, fileName: String, bytes: ByteArray): Int =
        upload(client, userId, fileName, bytes).json().getValue("id").jsonPrimitive.int
}
