/*
 * Serves a cursor-paged list of audit logs at GET /audit-logs. The query string supplies the page
 * size, a cursor read by cursorParam and an optional user filter. The repository returns one page
 * of logs plus the next cursor, which the response wraps with page info.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.AuditLogPageDto
import com.elvaro.photobackup.communication.model.PageInfo
import com.elvaro.photobackup.server.db.AuditLogRepository
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.auditRoutes(auditLogRepository: AuditLogRepository) {
    get("/audit-logs") {
        // A missing or non-numeric limit falls back to 100, then it is clamped to 1..200, so
        // limit=0 becomes 1 and limit=500 becomes 200.
        val limit =
            (call.request.queryParameters["limit"]?.toIntOrNull() ?: DEFAULT_AUDIT_LIMIT)
                .coerceIn(1, MAX_AUDIT_LIMIT)
        // userId is trimmed before parsing, so " 42 " filters by 42; an unparsable value becomes
        // null and means no user filter.
        val page =
            auditLogRepository.getAuditLogs(
                limit = limit,
                cursor = call.cursorParam(),
                userIdVal = call.request.queryParameters["userId"]?.trim()?.toIntOrNull(),
            )
        call.response.status(HttpStatusCode.OK)
        // hasMore is derived only from whether the repository returned a next cursor.
        call.respond(
            AuditLogPageDto(
                items = page.logs,
                page = PageInfo(limit = limit, hasMore = page.nextCursor != null, nextCursor = page.nextCursor),
            ),
        )
    }
}

private const val DEFAULT_AUDIT_LIMIT = 100
private const val MAX_AUDIT_LIMIT = 200
