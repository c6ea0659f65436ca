package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.HashCheckRequest
import com.elvaro.photobackup.communication.model.HashCheckResponse
import com.elvaro.photobackup.communication.model.SyncReportRequest
import com.elvaro.photobackup.server.db.PhotoRepository
import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.model.notFound
import com.elvaro.photobackup.server.model.problem
import com.elvaro.photobackup.server.model.shuttingDown
import com.elvaro.photobackup.server.service.FolderScanner
import com.elvaro.photobackup.server.service.MediaService
import com.elvaro.photobackup.server.service.PhotoImporter
import com.elvaro.photobackup.server.service.PreparedMedia
import com.elvaro.photobackup.server.service.ScanJobRegistry
import com.elvaro.photobackup.server.service.ShutdownManager
import com.elvaro.photobackup.server.util.isStorageFull
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger(/* name = */ "PhotoUploadRoutes")

/**
 * The 8 GiB per-part ceiling for one upload. Kept here so the upload handler can recognise a
 * size-reject IOException and answer with a typed 413.
 */
private const val MAX_UPLOAD_PART_BYTES: Long = 8L * 1024L * 1024L * 1024L

/**
 * Whether [this] is an [IOException] carrying Ktor's "content length exceeds limit" message.
 */
private fun Throwable.isPartTooLarge(): Boolean =
    this is IOException && message?.contains("content length exceeds limit") == true

/**
 * Photo ingestion and sync telemetry routes scoped to one resolved profile.
 */
@Suppress("LongParameterList")
fun Route.photoUploadRoutes(
  rootDir: File,
  photoRepository: PhotoRepository,
  userRepository: UserRepository,
  photoImporter: PhotoImporter,
  scanJobRegistry: ScanJobRegistry,
  folderScanner: FolderScanner,
  mediaService: MediaService,
) {
  /**
   * Fast duplicate-photo check: reports which of the given hashes the profile already has.
   */
  post("/users/{userId}/photos/hash-check") {
    val owner = call.requirePathUser(userRepository) ?: return@post
    val req = call.receive<HashCheckRequest>()
    val existing = photoRepository.checkHashes(req.hashes, owner)
    call.response.status(HttpStatusCode.OK)
    call.respond(message = HashCheckResponse(existing))
  }

  /**
   * Upload a single photo as multipart form data with fields:
   * - "hash"       : String — content hash of the photo
   * - "altHash"    : String — alternative content hash, optional
   * - "file"       : binary — the photo file, required
   * - "filename"   : String — original filename, optional
   * - "captureTime": String — capture time, optional
   */
  post("/users/{userId}/photos") {
    val owner = call.requirePathUser(userRepository) ?: return@post
    // The write slot is taken only after the profile resolves, so a rejected user never holds one.
    // Every path after this point reaches endWrite in the finally block.
    if (!ShutdownManager.startWrite()) {
      call.shuttingDown()
      return@post
    }
    try {
      // The 8 GiB limit is 8 × 1024³ = 8,589,934,592 bytes per part, applied while each part is
      // read. A part over it surfaces as the IOException that isPartTooLarge matches below.
      val multipart = call.receiveMultipart(formFieldLimit = MAX_UPLOAD_PART_BYTES)
      val hash = Ref.ObjectRef<String?>()
      val altHash = Ref.ObjectRef<String?>()
      val captureTime = Ref.ObjectRef<String?>()
      val filename = Ref.ObjectRef<String>().apply { element = "uploaded_photo.jpg" }
      val uploadedFile = Ref.ObjectRef<File?>()

      try {
        // Form fields fill the metadata (a capture time only when it can be filed); the file part
        // is streamed into a temporary file. Each file part gets its own temp file, and only the
        // last one is kept in uploadedFile; temp files from earlier file parts are deleted.
        multipart.forEachPart { part -> handlePhotoPart(part, hash, altHash, filename, uploadedFile, captureTime) }

        val localFile = uploadedFile.element
        // A request with no file part, or one whose temp file has gone, is answered 400 and never
        // reaches the importer.
        if (localFile == null || !localFile.exists()) {
          call.problem(
            HttpStatusCode.BadRequest,
            "missing-file-part",
            "The upload carried no file part.",
          )
          return@post
        }

        val prepared =
          withContext(Dispatchers.IO) {
            preparePhotoMedia(photoImporter, localFile, owner, hash, filename, captureTime, rootDir, altHash)
          }
        // The temp file is removed as soon as prepare returns. If prepare throws, the catch below
        // removes it through uploadedFile instead.
        localFile.delete()

        when (prepared) {
          // Already known: answered directly, outside the idempotency ledger.
          is PreparedMedia.Recognised -> {
            // A photo that is already known is still answered 201 with a Location header, the same
            // as a new one. Clients cannot tell it was a duplicate.
            call.response.headers.append(
              name = HttpHeaders.Location,
              value = "/api/v2/photos/${prepared.photo.id}",
            )
            call.response.status(HttpStatusCode.Created)
            call.respond(message = prepared.photo)
          }

          // Not yet in the index. Indexing is the mutation, so it runs under the idempotency
          // ledger when the request carries a key.
          is PreparedMedia.Staged -> call.respondOnce { indexPhotoAndRespond(photoImporter, prepared) }
        }
      } catch (e: Exception) {
        // The temp file is deleted before the error is classified, so a rethrown exception does
        // not leave it on disk.
        uploadedFile.element?.delete()
        when {
          // An upload over the per-part ceiling is answered with a typed 413.
          e.isPartTooLarge() -> {
            logger.warn("Refused an upload over the {} byte ceiling: {}", MAX_UPLOAD_PART_BYTES, e.message)
            call.problem(
              HttpStatusCode.PayloadTooLarge,
              "media-too-large",
              "That file is larger than the $MAX_UPLOAD_PART_BYTES byte limit for one upload.",
            )
          }

          // Storage exhaustion is an environment condition, not an invalid upload: answer 507
          // (Insufficient Storage).
          e.isStorageFull() -> {
            logger.warn("Refused an upload because server storage is full: {}", e.message)
            call.problem(
              HttpStatusCode.InsufficientStorage,
              "insufficient-storage",
              e.message ?: "Server storage is full: unable to store uploaded photo.",
            )
          }

          else -> throw e
        }
      }
    } finally {
      ShutdownManager.endWrite()
    }
  }

  /**
   * A device's completed-sync telemetry report. It is logged, then recorded under the
   * idempotency ledger when a key is presented.
   */
  post("/users/{userId}/sync-reports") {
    val owner = call.requirePathUser(userRepository) ?: return@post
    val req = call.receive<SyncReportRequest>()
    logger.info(
      "Photo sync completed for profile {}: {} photos synced at {}.",
      owner,
      req.syncedCount,
      req.completedAt,
    )
    // The report is logged before the shutdown check, so a report refused during shutdown still
    // appears in the log.
    if (!ShutdownManager.startWrite()) {
      call.shuttingDown()
      return@post
    }
    try {
      call.respondOnce { recordSyncReportAndRespond(mediaService, owner, req) }
    } finally {
      ShutdownManager.endWrite()
    }
  }

  /**
   * Start importing the profile's folders in the background. Responds 202 with a scan handle, or
   * 409 when a scan is already running. Tracked by [scanJobRegistry].
   */
  post("/users/{userId}/import-scans") {
    val owner = call.requirePathUser(userRepository) ?: return@post
    if (!ShutdownManager.startWrite()) {
      call.shuttingDown()
      return@post
    }
    // Set once the registry hands out a job, so a failure afterwards can mark that job failed
    // and release the write slot. After a conflict, or if the start is replayed, it stays null.
    val claimedJobId = Ref.ObjectRef<String?>()
    try {
      call.respondOnce(PhotoUploadScanStart(scanJobRegistry, owner, this, claimedJobId))
    } catch (throwable: Throwable) {
      // A claimed job whose start failed is marked failed rather than left running.
      claimedJobId.element?.let { scanJobRegistry.fail(it, throwable.message ?: "scan could not be started") }
      // A failure releases the slot here because the normal release below is never reached.
      ShutdownManager.endWrite()
      throw throwable
    }
    // The write slot is released in this handler only when no job was started.
    val jobId = claimedJobId.element ?: run {
      ShutdownManager.endWrite()
      return@post
    }

    // Run the scan off the request coroutine, scoped to the application, so the 202 returns
    // immediately.
    call.application.launch(Dispatchers.IO) {
      runImportScan(
        scanJobRegistry = scanJobRegistry,
        jobId = jobId,
        scanner = folderScanner,
        userId = owner,
        rootDir = rootDir,
      )
    }
  }

  /**
   * Report the status of a scan job [jobId]. Responds 200 with its progress, or 404 for an unknown
   * handle.
   */
  get("/users/{userId}/import-scans/{jobId}") {
    val owner = call.requirePathUser() ?: return@get
    val jobId = call.parameters["jobId"]
    // The lookup is scoped to owner, so a job ID belonging to another profile gets the same 404 as
    // a missing or unknown one.
    val status = jobId?.let { scanJobRegistry.status(it, owner) }
    if (status == null) {
      call.notFound("scan-not-found", "Unknown or expired scan job")
      return@get
    }
    call.response.status(HttpStatusCode.OK)
    call.respond(message = status)
  }
}
