package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.AlbumPage
import com.elvaro.photobackup.communication.model.PageInfo
import com.elvaro.photobackup.server.db.AlbumRepository
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * `GET` handler for the album listing. Optional `?ownerId=` filter. Paged with
 * `?cursor=` (an album id) + `?limit=`, answered in the `PageInfo` envelope.
 */
suspend fun RoutingContext.listAlbums(albumRepository: AlbumRepository) {
    // A missing or non-numeric ownerId becomes null, which means no owner filter rather than an
    // error.
    val ownerId = call.request.queryParameters["ownerId"]?.trim()?.toIntOrNull()
    val limit = call.limitParam()
    val afterId = call.cursorParam()?.toIntOrNull()
    val (albums, hasMore) = albumRepository.getAlbums(ownerId, call.callerProfileId(), limit, afterId)
    // The listing is built for the caller's profile, so shared caches must key on Profile-Id.
    call.response.header("Vary", "Profile-Id")
    // The next cursor is the last returned album id, sent only when more pages exist.
    call.respond(
        HttpStatusCode.OK,
        AlbumPage(albums, PageInfo(limit, hasMore, if (hasMore) albums.lastOrNull()?.id?.toString() else null)),
    )
}
