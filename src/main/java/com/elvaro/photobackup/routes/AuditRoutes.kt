/*
 * Serves one paginated audit-log endpoint. Query parameters are parsed and bounded, DbManager
 * returns one slice, and the response pairs its entries with paging info derived from the slice's
 * next cursor.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.AuditLogPage
import com.elvaro.photobackup.model.PageInfo

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

private const val DEFAULT_AUDIT_LIMIT = 100

private const val MAX_AUDIT_LIMIT = 200

/** GET /audit-logs — paginated audit entries, optionally filtered by userId. */
fun Route.auditRoutes() {
    get("/audit-logs") {
        // A missing or non-numeric limit falls back to 100 and is then clamped, so 0 becomes 1 and
        // 500 becomes 200.
        val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: DEFAULT_AUDIT_LIMIT)
            .coerceIn(1, MAX_AUDIT_LIMIT)
        val cursor = cursorParam(call)
        val userId = call.request.queryParameters["userId"]?.trim()?.toIntOrNull()
        
        val slice = DbManager.getAuditLogs(limit, cursor, userId)
        
        // The page reports more results exactly when the slice carries a next cursor.
        call.respond(HttpStatusCode.OK, AuditLogPage(slice.logs, PageInfo(limit, slice.nextCursor != null, slice.nextCursor)))
    }
}
