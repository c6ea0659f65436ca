package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.SyncReportRequest
import com.elvaro.photobackup.server.service.MediaService
import io.ktor.http.HttpStatusCode

/**
 * Persists the sync statistics from [req] and builds a 204 No Content response.
 */
internal fun recordSyncReportAndRespond(
    mediaService: MediaService,
    owner: Int,
    req: SyncReportRequest,
): Pair<HttpStatusCode, String> {
    mediaService.recordSyncReport(owner, req.syncedCount, req.completedAt)
    // A 204 response carries no body, so the payload is left empty.
    return HttpStatusCode.NoContent to ""
}
