/*
 * Logs a SYNC_COMPLETE action with the synced count and completion time, then answers 204 with an
 * empty body.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.SyncReportRequest
import io.ktor.http.HttpStatusCode

internal fun syncCompleteResponse(userId: Int, request: SyncReportRequest): Pair<HttpStatusCode, String> {
    DbManager.logAction(
        userId,
        "SYNC_COMPLETE",
        "Completed sync of ${request.syncedCount} photo(s) at ${request.completedAt}",
    )
    // No Content carries no body.
    return HttpStatusCode.NoContent to ""
}
