/*
 * Drives the photo upload, hash-check, sync-report and import-scan HTTP endpoints against a server
 * from withServer, which passes each test a root directory holding the storage and import folders.
 * Each test creates a profile through the API and sends media built by UploadTestData. It then
 * checks both the JSON replies and the files written under root. Tests that change the
 * process-wide StorageChecker.freeSpaceProvider or ScanJobRegistry undo the change in a finally
 * block, so a failing assertion does not leave it in place.
 */
package com.elvaro.photobackup.server

import com.elvaro.photobackup.server.UploadTestData.createProfile
import com.elvaro.photobackup.server.UploadTestData.jpeg
import com.elvaro.photobackup.server.UploadTestData.json
import com.elvaro.photobackup.server.UploadTestData.sha256
import com.elvaro.photobackup.server.UploadTestData.upload
import com.elvaro.photobackup.server.service.ScanJobRegistry
import com.elvaro.photobackup.server.util.StorageChecker
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class UploadAndScanTest {
    @Test
    fun `hash-check lists only the hashes the server lacks`() = withServer { _ ->
        val ann = createProfile(client, "Ann")
        val known = jpeg(1)
        upload(client, ann, "known.jpg", known)
        val res = client.post("/api/v2/users/$ann/photos/hash-check") {
            contentType(ContentType.Application.Json)
            // Only the first hash belongs to uploaded content, so "00ff" should be the single hash
            // reported missing.
            setBody("""{"hashes":["${sha256(known)}","00ff"]}""")
        }
        assertEquals(HttpStatusCode.OK, res.status)
        assertEquals(listOf("00ff"), res.json().getValue("missingHashes").jsonArray.map { it.jsonPrimitive.content })
    }

    @Test
    fun `upload files each media by capture time with a thumbnail and keeps one copy of a duplicate`() = withServer { root ->
        val ann = createProfile(client, "Ann")
        // The EXIF DateTimeOriginal "2021:07:04 10:30:00" is expected back as the UTC instant
        // 2021-07-04T10:30:00Z and as the folder path 2021/07/04.
        val exif = jpeg(2, "2021:07:04 10:30:00")
        val first = upload(client, ann, "exif.jpg", exif)
        assertEquals(HttpStatusCode.Created, first.status)
        val photo = first.json()
        assertEquals("2021-07-04T10:30:00Z", photo.getValue("captureTime").jsonPrimitive.content)
        assertEquals("exif.jpg", photo.getValue("filename").jsonPrimitive.content)
        // Media is filed as storage/<profile id>/yyyy/MM/dd/<sha256>.<ext>, while thumbnails go to
        // a separate .thumbnails/<profile id> tree named <sha256>_thumb.jpg.
        assertTrue(File(root, "storage/$ann/2021/07/04/${sha256(exif)}.jpg").isFile)
        assertTrue(File(root, "storage/.thumbnails/$ann/${sha256(exif)}_thumb.jpg").isFile)

        // jpeg(3) has no EXIF, so the captureTime form field alone sets the capture time.
        val plain = upload(client, ann, "plain.jpg", jpeg(3), "captureTime" to "2019-03-02T08:00:00Z").json()
        assertEquals("2019-03-02T08:00:00Z", plain.getValue("captureTime").jsonPrimitive.content)

        // The bytes open with an MP4 ftyp box header but hold no real video, yet the upload is
        // still expected to be flagged isVideo and to get a thumbnail file.
        val videoBytes = "\u0000\u0000\u0000\u0018ftypmp42 not really a movie".toByteArray()
        val video = upload(client, ann, "clip.mp4", videoBytes).json()
        assertTrue(video.getValue("isVideo").jsonPrimitive.boolean)
        assertEquals("clip.mp4", video.getValue("filename").jsonPrimitive.content)
        assertTrue(File(root, "storage/.thumbnails/$ann/${sha256(videoBytes)}_thumb.jpg").isFile)

        // Re-sending the first upload's bytes under a new name still returns Created, but with the
        // first photo's id. The ids view then counts 3 items: exif, plain and clip.
        val again = upload(client, ann, "copy.jpg", exif)
        assertEquals(HttpStatusCode.Created, again.status)
        assertEquals(photo.getValue("id"), again.json().getValue("id"))
        val ids = client.get("/api/v2/users/$ann/photos?view=ids").json().getValue("items").jsonArray
        assertEquals(3, ids.size)
    }

    @Test
    fun `an upload whose capture time cannot be filed is filed as if it had none`() = withServer { root ->
        val ann = createProfile(client, "Ann")
        // "2022-1" is malformed and "2024-13-45" has an out-of-range month and day. withIndex
        // gives seeds 0 and 1, so the names and images differ and neither upload counts as a
        // duplicate.
        for ((seed, bad) in listOf("2022-1", "2024-13-45").withIndex()) {
            val res = upload(client, ann, "p$seed.jpg", jpeg(10 + seed), "captureTime" to bad)
            assertEquals(HttpStatusCode.Created, res.status)
        }
        // Both uploads end up in the unsorted folder, and the calendar view must still answer OK
        // while they are present.
        assertEquals(2, File(root, "storage/$ann/unsorted").list()!!.size)
        assertEquals(HttpStatusCode.OK, client.get("/api/v2/users/$ann/photos/calendar").status)
    }

    @Test
    fun `a sync report lands in the audit log`() = withServer { _ ->
        val ann = createProfile(client, "Ann")
        val res = client.post("/api/v2/users/$ann/sync-reports") {
            contentType(ContentType.Application.Json)
            setBody("""{"syncedCount":7,"completedAt":"2026-01-02T03:04:05Z"}""")
        }
        assertEquals(HttpStatusCode.NoContent, res.status)
        assertTrue(client.get("/api/v2/audit-logs").bodyAsText().contains("Completed sync of 7 photo(s)"))
    }

    @Test
    fun `an import scan imports the profile's import folder in the background and reports its counts`() = withServer { root ->
        val ann = createProfile(client, "Ann")
        val held = jpeg(4)
        upload(client, ann, "held.jpg", held)
        // The import folder is keyed by the display name "Ann", not the numeric id used under
        // storage.
        val folder = File(root, "import/Ann").apply { mkdirs() }
        File(folder, "held-again.jpg").writeBytes(held)
        // jpeg(5) carries no EXIF, so the expected 2018/05/06 folder can only come from the date
        // in this file name.
        File(folder, "IMG_2018-05-06_14.22.10.jpg").writeBytes(jpeg(5))
        File(folder, "notes.txt").writeText("not media")

        val start = client.post("/api/v2/users/$ann/import-scans")
        assertEquals(HttpStatusCode.Accepted, start.status)
        val jobId = start.json().getValue("jobId").jsonPrimitive.content
        assertEquals("/api/v2/users/$ann/import-scans/$jobId", start.headers["Location"])
        var job = client.get("/api/v2/users/$ann/import-scans/$jobId").json()
        var polls = 0
        // Polls at most 100 times, 50 ms apart (about 5 s), before the status assertion decides.
        while (job.getValue("status").jsonPrimitive.content == "running" && polls++ < 100) {
            delay(50)
            job = client.get("/api/v2/users/$ann/import-scans/$jobId").json()
        }
        assertEquals("completed", job.getValue("status").jsonPrimitive.content)
        // Only the two JPEGs are scanned, and notes.txt is skipped. held-again.jpg matches the
        // earlier upload and counts as a duplicate rather than an import.
        assertEquals(listOf(2, 1, 1, 0), listOf("scanned", "imported", "duplicates", "errors").map { job.getValue(it).jsonPrimitive.int })
        // Both media files, the duplicate included, are removed from the folder, so only the text
        // file remains.
        assertEquals(listOf("notes.txt"), folder.list()!!.toList())
        assertTrue(File(root, "storage/$ann/2018/05/06").list()!!.isNotEmpty())
    }

    @Test
    fun `uploads and scans refuse a missing file part, full storage, a second scan and an unknown job`() = withServer { _ ->
        val ann = createProfile(client, "Ann")
        // A null fileName leaves out the file part, so only the hash field is sent.
        val noFile = upload(client, ann, null, ByteArray(0), "hash" to "abc")
        assertEquals(HttpStatusCode.BadRequest, noFile.status)
        assertEquals("missing-file-part", noFile.json().getValue("type").jsonPrimitive.content)

        // A provider that reports 0 free bytes makes the upload fail with 507.
        StorageChecker.freeSpaceProvider = { 0L }
        try {
            val full = upload(client, ann, "full.jpg", jpeg(6))
            assertEquals(HttpStatusCode.InsufficientStorage, full.status)
            assertEquals("insufficient-storage", full.json().getValue("type").jsonPrimitive.content)
        } finally {
            StorageChecker.freeSpaceProvider = null
        }

        // Claiming a job straight from the registry marks the profile as busy without starting a
        // scan. The finally block fails that job so it does not stay claimed.
        val running = assertNotNull(ScanJobRegistry.claim(ann))
        try {
            val second = client.post("/api/v2/users/$ann/import-scans")
            assertEquals(HttpStatusCode.Conflict, second.status)
            assertEquals("scan-already-running", second.json().getValue("type").jsonPrimitive.content)
        } finally {
            ScanJobRegistry.fail(running, "test over")
        }

        val unknown = client.get("/api/v2/users/$ann/import-scans/no-such-job")
        assertEquals(HttpStatusCode.NotFound, unknown.status)
        assertEquals("scan-not-found", unknown.json().getValue("type").jsonPrimitive.content)
    }
}
