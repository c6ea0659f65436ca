/*
 * Lists albums one page at a time, with an optional owner filter and an id-based cursor.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.AlbumPage
import com.elvaro.photobackup.model.PageInfo
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.listAlbums() {
    val ownerFilter = call.request.queryParameters["ownerId"]?.trim()?.toIntOrNull()
    val limit = limitParam(call)
    // Non-numeric values for ownerId or the cursor become null rather than an error.
    val after = cursorParam(call)?.toIntOrNull()
    val (albums, hasMore) = DbManager.getAlbums(ownerFilter, callerProfileId(call), limit, after)
    call.response.header(HttpHeaders.Vary, "Profile-Id")
    // The next cursor is the last album's id, sent only when hasMore is true; a page ending at id
    // 42 gives "42".
    call.respond(HttpStatusCode.OK, AlbumPage(albums, PageInfo(limit, hasMore, if (hasMore) albums.lastOrNull()?.id?.toString() else null)))
}
