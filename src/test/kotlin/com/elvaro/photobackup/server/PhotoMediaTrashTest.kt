/*
 * Drives the photo, media, trash and maintenance endpoints end to end through withServer, each
 * test on its own temporary storage root and database. Profiles and uploads come from the
 * UploadTestData helpers, and results are checked both through HTTP responses and by looking at
 * files under the storage root. Some tests reach past HTTP into the services that withServer
 * registers with Koin, reading them from GlobalContext, or drive ScreenCacheManager directly. The
 * trash tests depend on call order: a photo must be soft-deleted with DELETE before the trash
 * routes will hard-delete it.
 */
package com.elvaro.photobackup.server

import com.elvaro.photobackup.server.UploadTestData.createProfile
import com.elvaro.photobackup.server.UploadTestData.jpeg
import com.elvaro.photobackup.server.UploadTestData.json
import com.elvaro.photobackup.server.UploadTestData.sha256
import com.elvaro.photobackup.server.UploadTestData.uploadId
import com.elvaro.photobackup.server.db.AuditLogRepository
import com.elvaro.photobackup.server.service.ScreenCacheManager
import com.elvaro.photobackup.server.service.TrashService
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.context.GlobalContext

class PhotoMediaTrashTest {
    /**
     * Sends a JSON PATCH to one photo; the Profile-Id header is added only when a profile is
     * passed, so the validation tests can send a body with no acting profile at all.
     */
    private suspend fun HttpClient.patchPhoto(id: Int, body: String, profile: Int? = null): HttpResponse =
        patch("/api/v2/photos/$id") {
            contentType(ContentType.Application.Json)
            profile?.let { header("Profile-Id", it) }
            setBody(body)
        }

    /**
     * Reads the problem type from an error body; getValue throws when the response has no "type"
     * field, so the test fails rather than comparing against null.
     */
    private suspend fun HttpResponse.type() = json().getValue("type").jsonPrimitive.content

    @Test
    fun `details show owner, name, capture time and tags, and PATCH moves the capture time`() = withServer { root ->
        val ann = createProfile(client, "Ann")
        // The date is given in the colon-separated EXIF form; the details call below expects it
        // back as the ISO instant 2021-07-04T10:30:00Z.
        val bytes = jpeg(1, "2021:07:04 10:30:00")
        val id = uploadId(client, ann, "exif.jpg", bytes)

        val details = client.get("/api/v2/photos/$id") { header("Profile-Id", ann) }.json()
        assertEquals(ann, details.getValue("ownerId").jsonPrimitive.int)
        assertEquals("Ann", details.getValue("ownerName").jsonPrimitive.content)
        assertEquals("exif.jpg", details.getValue("filename").jsonPrimitive.content)
        assertEquals("2021-07-04T10:30:00Z", details.getValue("captureTime").jsonPrimitive.content)
        assertEquals(listOf("cam"), details.getValue("tags").jsonArray.map { it.jsonPrimitive.content })

        val moved = client.patchPhoto(id, """{"captureTime":"2020-01-15T09:00:00Z"}""", ann)
        assertEquals(HttpStatusCode.OK, moved.status)
        assertEquals("2020-01-15T09:00:00Z", moved.json().getValue("captureTime").jsonPrimitive.content)
        // Originals live under storage/<owner>/<yyyy>/<MM>/<dd>/<sha256>.jpg, so moving the
        // capture time from 2021-07-04 to 2020-01-15 must move the file into the 2020/01/15 folder
        // and leave nothing in the old one.
        assertTrue(File(root, "storage/$ann/2020/01/15/${sha256(bytes)}.jpg").isFile)
        assertFalse(File(root, "storage/$ann/2021/07/04/${sha256(bytes)}.jpg").exists())
    }

    @Test
    fun `content serves the original with ranges, screen and thumbnail serve JPEGs`() = withServer { _ ->
        val ann = createProfile(client, "Ann")
        val bytes = jpeg(2, w = 400, h = 300)
        val id = uploadId(client, ann, "big.jpg", bytes)

        // The plain request must return exactly the uploaded bytes, not a re-encoded copy.
        assertContentEquals(bytes, client.get("/api/v2/photos/$id/content").readRawBytes())
        // HTTP byte ranges are inclusive, so bytes=0-9 asks for ten bytes, answered with 206 and
        // equal to the first ten bytes of the upload.
        val part = client.get("/api/v2/photos/$id/content") { header("Range", "bytes=0-9") }
        assertEquals(HttpStatusCode.PartialContent, part.status)
        assertContentEquals(bytes.copyOf(10), part.readRawBytes())
        for (render in listOf("screen", "thumbnail")) {
            val res = client.get("/api/v2/photos/$id/$render")
            assertEquals("image/jpeg", res.headers["Content-Type"], render)
            // ImageIO.read returns null when no reader accepts the bytes, so a non-null result
            // shows each render really decodes as an image, not just that it carries a JPEG
            // content type.
            assertNotNull(ImageIO.read(res.readRawBytes().inputStream()), render)
        }
    }

    @Test
    fun `trash lists a deleted photo, PATCH restores it, and enabled hard delete removes row and files`() =
        withServer({ it.copy(hardDeleteEnabled = true) }) { root ->
            val ann = createProfile(client, "Ann")
            val bytes = jpeg(3)
            val id = uploadId(client, ann, "a.jpg", bytes)
            suspend fun trashIds() = client.get("/api/v2/users/$ann/trash").json().getValue("items").jsonArray
                .map { it.jsonObject.getValue("id").jsonPrimitive.int }

            assertEquals(HttpStatusCode.NoContent, client.delete("/api/v2/photos/$id") { header("Profile-Id", ann) }.status)
            // A trashed photo vanishes from the details route while it is still listed in the
            // trash.
            assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/photos/$id").status)
            assertEquals(listOf(id), trashIds())
            // Setting trashed to false restores the photo: the trash empties and the details route
            // answers 200 again.
            assertEquals(HttpStatusCode.OK, client.patchPhoto(id, """{"trashed":false}""", ann).status)
            assertEquals(emptyList(), trashIds())
            assertEquals(HttpStatusCode.OK, client.get("/api/v2/photos/$id").status)

            // The photo goes back to the trash first, because the trash route refuses a live photo
            // with not-in-trash, as the last test checks.
            client.delete("/api/v2/photos/$id") { header("Profile-Id", ann) }
            assertEquals(HttpStatusCode.NoContent, client.delete("/api/v2/trash/$id") { header("Profile-Id", ann) }.status)
            assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/photos/$id/content").status)
            // Hard delete also removes the cached thumbnail under
            // storage/.thumbnails/<owner>/<sha256>_thumb.jpg, not only the original.
            assertFalse(File(root, "storage/.thumbnails/$ann/${sha256(bytes)}_thumb.jpg").exists())
            assertTrue(File(root, "storage/$ann").walk().none { it.isFile })

            // A second photo is trashed so that emptying the trash counts exactly one deletion,
            // the first photo having already been removed for good.
            val other = uploadId(client, ann, "b.jpg", jpeg(4))
            client.delete("/api/v2/photos/$other") { header("Profile-Id", ann) }
            val emptied = client.delete("/api/v2/users/$ann/trash") { header("Profile-Id", ann) }
            assertEquals(1, emptied.json().getValue("deletedCount").jsonPrimitive.int)
            assertEquals(emptyList(), trashIds())
        }

    @Test
    fun `the retention purge removes trash past its window and old audit entries`() = withServer { root ->
        val ann = createProfile(client, "Ann")
        val bytes = jpeg(5)
        val id = uploadId(client, ann, "a.jpg", bytes)
        client.delete("/api/v2/photos/$id") { header("Profile-Id", ann) }
        // withServer installs the Koin module, so the same services the routes use are fetched
        // from the global context and called directly.
        val koin = GlobalContext.get()
        val trash = koin.get<TrashService>()
        val audit = koin.get<AuditLogRepository>()

        // The maintenance thread calls these with 30 and 365 days.
        assertEquals(0, trash.purgeExpiredTrash(root, 30))
        assertEquals(0, audit.purgeExpiredAuditLogs(365))
        // A zero-day window treats the fresh trash entry as expired; the call returns the number
        // of photos purged, here 1, and removes their files.
        assertEquals(1, trash.purgeExpiredTrash(root, 0))
        assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/photos/$id/content").status)
        assertTrue(File(root, "storage/$ann").walk().none { it.isFile })
        // The earlier profile, upload and delete calls left audit entries, which a zero-day window
        // removes.
        assertTrue(audit.purgeExpiredAuditLogs(0) > 0)
    }

    @Test
    fun `the screen cache evicts the least recently used renders past its bound`() = withServer { root ->
        val screenDir = File(root, "storage/.screen")
        // Ten old stand-in renders fill the 10 MB bound to within 100 bytes.
        val fillers = (1..10).map { n ->
            File(screenDir, "0/filler${n}_screen.jpg").apply {
                parentFile.mkdirs()
                writeBytes(ByteArray(1_048_566))
                // Timestamps rise with n, so filler1 is the oldest and filler10 the newest when
                // age decides eviction.
                setLastModified(1_000_000L * n)
            }
        }
        // The manager is set up only after the fillers are written, with a bound of 10, so the
        // test expects their sizes to count; the screen request below then adds a render that
        // pushes the total over the bound.
        ScreenCacheManager.init(screenDir, 10)
        val ann = createProfile(client, "Ann")
        val bytes = jpeg(6)
        val id = uploadId(client, ann, "a.jpg", bytes)

        assertEquals(HttpStatusCode.OK, client.get("/api/v2/photos/$id/screen").status)
        assertTrue(File(screenDir, "$ann/${sha256(bytes)}_screen.jpg").isFile)
        // Eviction goes below the bound, down to 8 MiB: keeping eight fillers would leave 8 ×
        // 1,048,566 = 8,388,528 bytes, only 80 under 8,388,608 and no room for the new render, so
        // the three oldest must go while the other seven stay.
        assertEquals(listOf(false, false, false), fillers.take(3).map { it.exists() })
        assertTrue(fillers.drop(3).all { it.exists() })
        assertTrue(ScreenCacheManager.currentSizeBytes() <= 8L * 1024 * 1024)
    }

    @Test
    fun `photo and trash calls refuse bad dates, empty updates, disabled hard delete and live photos`() {
        withServer { _ ->
            val ann = createProfile(client, "Ann")
            val id = uploadId(client, ann, "a.jpg", jpeg(7))
            // Month 13 and day 45 cannot form a date, so this is refused with 422 even though no
            // Profile-Id is sent.
            val badDate = client.patchPhoto(id, """{"captureTime":"2024-13-45"}""")
            assertEquals(HttpStatusCode.UnprocessableEntity, badDate.status)
            assertEquals("invalid-capture-time", badDate.type())
            val empty = client.patchPhoto(id, "{}")
            assertEquals(HttpStatusCode.UnprocessableEntity, empty.status)
            assertEquals("empty-update", empty.type())
            // ann + 1 names a profile this server never created, and trashing the photo as that
            // profile is refused with 403.
            val stranger = client.patchPhoto(id, """{"trashed":true}""", ann + 1)
            assertEquals(HttpStatusCode.Forbidden, stranger.status)

            // The photo is trashed first so both hard-delete routes below meet a photo that is in
            // the trash.
            client.delete("/api/v2/photos/$id")
            // With the setting off, both the single-photo hard delete and emptying the whole trash
            // are refused with 403 hard-delete-disabled.
            for (path in listOf("/api/v2/trash/$id", "/api/v2/users/$ann/trash")) {
                val off = client.delete(path)
                assertEquals(HttpStatusCode.Forbidden, off.status, path)
                assertEquals("hard-delete-disabled", off.type())
            }
            // The content route still serves the trashed photo, showing the refused calls left its
            // file in place.
            assertEquals(HttpStatusCode.OK, client.get("/api/v2/photos/$id/content").status)
        }
        // A second server with hard delete on checks that a photo never trashed is refused with
        // 404 not-in-trash and remains reachable.
        withServer({ it.copy(hardDeleteEnabled = true) }) { _ ->
            val ann = createProfile(client, "Ann")
            val id = uploadId(client, ann, "a.jpg", jpeg(8))
            val live = client.delete("/api/v2/trash/$id")
            assertEquals(HttpStatusCode.NotFound, live.status)
            assertEquals("not-in-trash", live.type())
            assertEquals(HttpStatusCode.OK, client.get("/api/v2/photos/$id").status)
        }
    }
}
