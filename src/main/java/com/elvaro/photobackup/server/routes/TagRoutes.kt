/*
 * Registers the HTTP routes under a user's path for listing tags, renaming or deleting a tag,
 * listing the photos that carry a tag, adding or removing one tag on a photo, and setting a
 * photo's tags from a request body. Each handler validates its path parameters first and answers
 * with a bad request before touching storage. Mutating handlers then bracket their work with
 * ShutdownManager.startWrite and endWrite and hand an action's result to respondOnce. Read
 * handlers query the repositories directly and respond in place.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.PageInfo
import com.elvaro.photobackup.communication.model.PhotoIdPage
import com.elvaro.photobackup.communication.model.PhotoPage
import com.elvaro.photobackup.communication.model.PhotoTagsRequest
import com.elvaro.photobackup.communication.model.TagRenameRequest
import com.elvaro.photobackup.server.db.LibraryGenerationRepository
import com.elvaro.photobackup.server.db.PhotoFeedRepository
import com.elvaro.photobackup.server.db.TagRepository
import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.model.badRequest
import com.elvaro.photobackup.server.model.shuttingDown
import com.elvaro.photobackup.server.model.unprocessable
import com.elvaro.photobackup.server.service.ShutdownManager
import com.elvaro.photobackup.server.service.TagRules
import com.elvaro.photobackup.server.service.TagService
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.put

/**
 * The repositories and service are passed in, so every route registered here shares the same
 * instances.
 */
fun Route.tagRoutes(
    tagRepository: TagRepository,
    tagService: TagService,
    photoFeedRepository: PhotoFeedRepository,
    libraryGenerationRepository: LibraryGenerationRepository,
    userRepository: UserRepository
) {

    get("/users/{userId}/tags") {
        // When requirePathUser yields null, the handler returns without sending any response of
        // its own.
        val userId = call.requirePathUser(userRepository) ?: return@get
        call.respond(HttpStatusCode.OK, tagRepository.getAllTags(userId))
    }

    patch("/users/{userId}/tags/{name}") {
        val userId = call.pathUserId()
        // An absent name becomes an empty string, so the isBlank check below rejects both missing
        // and whitespace-only names.
        val oldName = call.parameters["name"] ?: ""
        if (userId == null || oldName.isBlank()) {
            call.badRequest("Missing or invalid 'userId' or 'name' path parameter")
            return@patch
        }
        // The body is received before a write slot is taken, so a failing receive never leaves
        // startWrite without its matching endWrite.
        val body = call.receive<TagRenameRequest>()

        // When startWrite returns false, endWrite is skipped. Only a true result enters the try,
        // whose finally releases the slot even if the action or the response throws.
        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@patch
        }
        try {
            // The action returns status plus JSON body instead of calling call.respond;
            // respondOnce sends it.
            call.respondOnce(renameTagAction(tagService, oldName, body, userId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }

    delete("/users/{userId}/tags/{name}") {
        val userId = call.pathUserId()
        val name = call.parameters["name"] ?: ""
        if (userId == null || name.isBlank()) {
            call.badRequest("Missing or invalid 'userId' or 'name' path parameter")
            return@delete
        }

        // Reserved tags cannot be deleted globally; they are removed from individual photos instead.
        if (TagRules.isReservedTag(name)) {
            call.unprocessable(
                "reserved-tag",
                "'$name' is reserved. Remove it from individual photos instead."
            )
            return@delete
        }
        if (!ShutdownManager.startWrite()) { call.shuttingDown(); return@delete }
        try {
            call.respondOnce(deleteTagAction(tagService, name, userId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }

    get("/users/{userId}/tags/{name}/photos") {
        val userId = call.pathUserId()
        val tag = call.parameters["name"] ?: ""
        if (userId == null || tag.isBlank()) {
            call.badRequest("Missing or invalid 'userId' or 'name' path parameter")
            return@get
        }
        // sortOrderOrNull returns a Result. On failure, its exception message, or an empty string
        // when there is none, goes to rejectSort and the handler stops.
        val sort = call.sortOrderOrNull().getOrElse {
            call.rejectSort(it.message ?: "")
            return@get
        }
        val mediaType = call.request.queryParameters["mediaType"]
        // The library generation is read once and attached to both response shapes below.
        val generation = libraryGenerationRepository.get(userId)
        val filter = PhotoFeedRepository.FeedFilter(
            tag = tag, mediaType = mediaType, userId = userId, viewer = userId
        )
        // The id projection returns every matching id in a single page. For example, 250 ids give
        // PageInfo with limit 250, hasMore false and total 250, and limit and cursor are never
        // read.
        if (call.wantsIdProjection()) {
            val ids = photoFeedRepository.projectIds(filter, sort)
            call.respond(HttpStatusCode.OK, PhotoIdPage(ids, PageInfo(ids.size, false, total = ids.size.toLong()), generation))
            return@get
        }
        val limit = call.limitParam()
        val cursor = call.cursorParam()

        // A null nextCursor marks the last page and becomes hasMore false in the PageInfo below.
        val (photos, nextCursor) = photoFeedRepository.getPhotos(filter, limit, cursor, sort)
        // The total is counted separately with the same filter, so it covers all matches, not just
        // this page.
        val totalCount = photoFeedRepository.getPhotosCount(filter)

        val pageInfo = PageInfo(
            limit = limit,
            hasMore = nextCursor != null,
            nextCursor = nextCursor,
            total = totalCount
        )
        call.respond(HttpStatusCode.OK, PhotoPage(photos, pageInfo, generation))
    }

    // The tag name and photo id both come from the path, so all three path parameters are checked
    // before any write.
    put("/users/{userId}/tags/{name}/photos/{photoId}") {
        val userId = call.pathUserId()
        val name = call.parameters["name"] ?: ""
        val photoId = call.pathPhotoId()
        if (userId == null || photoId == null || name.isBlank()) {
            call.badRequest("Missing or invalid 'userId', 'name' or 'photoId' path parameter")
            return@put
        }

        if (!ShutdownManager.startWrite()) { call.shuttingDown(); return@put }
        try {
            call.respondOnce(addPhotoTagAction(tagService, photoId, name, userId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }

    delete("/users/{userId}/tags/{name}/photos/{photoId}") {
        val userId = call.pathUserId()
        val name = call.parameters["name"] ?: ""
        val photoId = call.pathPhotoId()
        if (userId == null || photoId == null || name.isBlank()) {
            call.badRequest("Missing or invalid 'userId', 'name' or 'photoId' path parameter")
            return@delete
        }

        if (!ShutdownManager.startWrite()) { call.shuttingDown(); return@delete }
        try {
            call.respondOnce(removePhotoTagAction(tagService, photoId, name, userId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }

    // The tags come from the request body, so only userId and photoId are validated here. The body
    // is received before startWrite, as in the rename route.
    put("/users/{userId}/photo-tags/{photoId}") {
        val userId = call.pathUserId()
        val photoId = call.pathPhotoId()
        if (userId == null || photoId == null) {
            call.badRequest("Missing or invalid 'userId' or 'photoId' path parameter")
            return@put
        }
        val req = call.receive<PhotoTagsRequest>()

        if (!ShutdownManager.startWrite()) { call.shuttingDown(); return@put }
        try {
            call.respondOnce(setPhotoTagsAction(tagService, photoId, req, userId, this))
        } finally {
            ShutdownManager.endWrite()
        }
    }
}
