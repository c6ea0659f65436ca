/*
 * Registers the profile routes under /users: a list, a single read, and three writes (create,
 * rename, delete). Each write takes a slot with ShutdownManager.startWrite before changing
 * anything, and releases it in a finally; if no slot is given, it answers with shuttingDown. When
 * the request carries a non-blank Idempotency-Key, the change runs inside
 * IdempotencyLedger.onceInternal as a block that returns a status and string body pair. Every
 * write answer, keyed or not, goes out through IdempotencyLedger.respondWith as an
 * already-serialized string, and service outcomes are mapped to statuses and problem-JSON bodies
 * with field errors.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.error.FieldError
import com.elvaro.photobackup.communication.model.UserCreateRequest
import com.elvaro.photobackup.communication.model.UserUpdateRequest
import com.elvaro.photobackup.server.db.ProfileDeleteOutcome
import com.elvaro.photobackup.server.db.ProfileUpdateOutcome
import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.model.notFound
import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.model.shuttingDown
import com.elvaro.photobackup.server.model.unprocessable
import com.elvaro.photobackup.server.service.IdempotencyLedger
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.ProfileService
import com.elvaro.photobackup.server.service.ShutdownManager
import com.elvaro.photobackup.server.service.ledgerJson

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post

import java.io.File

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

/** Profile routes: list/create/get/rename/delete. */
fun Route.userRoutes(
    rootDir: File,
    userRepository: UserRepository,
    profileService: ProfileService,
) {
    get("/users") {
        // Reads never call ShutdownManager, so they are still served while writes are being
        // refused.
        call.respond(HttpStatusCode.OK, userRepository.getAllUsers())
    }

    post("/users") {
        val request = call.receive<UserCreateRequest>()
        // The name is trimmed before validation, checking and creation, so " Ann " is handled
        // everywhere as "Ann".
        val name = request.displayName.trim()
        val error = profileService.validateDisplayName(name)
        if (error != null) {
            // An invalid name gets a 422 with a /displayName field error before the key is read or
            // a write slot is taken.
            call.unprocessable("invalid-profile-name", error,
                listOf(FieldError("/displayName", "invalid", error)))
            return@post
        }
        // A blank key counts as no key, so a header of "  " sends the request down the unkeyed
        // path.
        val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
        // A local function captures name and call, so both the unkeyed check and the keyed block
        // build the same 409 body; callers turn it into a string with toString.
        fun nameTaken() = call.problemJson(HttpStatusCode.Conflict, "profile-name-taken",
            "A profile called '$name' already exists.", errors = listOf(FieldError("/displayName", "taken")))
        // With a key the name check runs inside the ledger, so a retry whose first try made this
        // very name replays the stored answer.
        if (key == null && userRepository.isDisplayNameTaken(name)) {
            // An unkeyed conflict goes straight out through respondWith and never enters the
            // ledger.
            IdempotencyLedger.respondWith(call, HttpStatusCode.Conflict, nameTaken().toString())
            return@post
        }

        // Validation and an unkeyed name check run before the write slot is taken, so those
        // rejected requests never count as in-flight writes. endWrite sits only in the finally
        // below, so it runs exactly once for each successful startWrite.
        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@post
        }
        try {
            if (key == null) {
                val profile = profileService.createProfile(name, rootDir)
                // The Location header is appended before respondWith, so it is on the response
                // that respondWith sends.
                call.response.headers.append(HttpHeaders.Location, "/api/v2/users/${profile.id}")
                val response = MutationResponse(
                    HttpStatusCode.Created, ledgerJson.encodeToJsonElement(profile),
                )
                IdempotencyLedger.respondWith(call, response.status, ledgerJson.encodeToString(response.payload))
            } else {
                // The name check, the creation and the Location header all sit inside the block,
                // so they happen only when the ledger runs it; the pair it yields is what gets
                // sent.
                val stored = IdempotencyLedger.onceInternal(key) {
                    if (userRepository.isDisplayNameTaken(name)) {
                        // return@onceInternal makes the conflict the block's result, so it is sent
                        // by the respondWith below just like a success.
                        return@onceInternal HttpStatusCode.Conflict to nameTaken().toString()
                    }
                    val profile = profileService.createProfile(name, rootDir)
                    call.response.headers.append(HttpHeaders.Location, "/api/v2/users/${profile.id}")
                    val response = MutationResponse(
                        HttpStatusCode.Created, ledgerJson.encodeToJsonElement(profile),
                    )
                    response.status to ledgerJson.encodeToString(response.payload)
                }
                IdempotencyLedger.respondWith(call, stored.first, stored.second)
            }
        } finally {
            ShutdownManager.endWrite()
        }
    }

    get("/users/{userId}") {
        // A null user id ends the handler here without sending any further response.
        val userId = call.requirePathUser() ?: return@get
        val profile = userRepository.getUser(userId)
        if (profile != null) call.respond(HttpStatusCode.OK, profile)
        else call.notFound("profile-not-found", "Profile $userId not found")
    }

    patch("/users/{userId}") {
        val userId = call.requirePathUser() ?: return@patch
        val request = call.receive<UserUpdateRequest>()

        // As a local function, the outcome-to-response mapping is shared by the keyed and unkeyed
        // paths; renameProfile receives the untrimmed displayName.
        fun applyProfile(): MutationResponse<JsonElement> =
            when (val result = profileService.renameProfile(userId, request.displayName)) {
                is ProfileUpdateOutcome.Updated ->
                    MutationResponse(HttpStatusCode.OK, ledgerJson.encodeToJsonElement(result.user))
                ProfileUpdateOutcome.NotFound ->
                    MutationResponse(HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "profile-not-found",
                            "Profile $userId not found"))
                is ProfileUpdateOutcome.Rejected -> {
                    // A Rejected outcome is split by checking the trimmed name with userId as a
                    // second argument. If the name is taken, the answer is 409 profile-name-taken;
                    // otherwise it is 422 invalid-profile-name. Both carry the service's reason.
                    val taken = userRepository.isDisplayNameTaken(request.displayName.trim(), userId)
                    if (taken) MutationResponse(HttpStatusCode.Conflict,
                        call.problemJson(HttpStatusCode.Conflict, "profile-name-taken",
                            result.reason, errors = listOf(FieldError("/displayName", "taken"))))
                    else MutationResponse(HttpStatusCode.UnprocessableEntity,
                        call.problemJson(HttpStatusCode.UnprocessableEntity, "invalid-profile-name",
                            result.reason, errors = listOf(FieldError("/displayName", "invalid", result.reason))))
                }
            }

        // Unlike POST, no validation runs before the slot; the body is received first, and all
        // checks happen inside renameProfile.
        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@patch
        }
        try {
            // Here the key is read only after a slot is granted, so a PATCH refused at shutdown
            // never reaches the ledger.
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                val response = applyProfile()
                IdempotencyLedger.respondWith(call, response.status, ledgerJson.encodeToString(response.payload))
            } else {
                // The payload is serialized inside the block, so the ledger's result is a plain
                // status and string pair.
                val stored = IdempotencyLedger.onceInternal(key) {
                    val response = applyProfile()
                    response.status to ledgerJson.encodeToString(response.payload)
                }
                IdempotencyLedger.respondWith(call, stored.first, stored.second)
            }
        } finally {
            // This is the only endWrite for the startWrite above, and it runs whether the rename
            // path returns or throws.
            ShutdownManager.endWrite()
        }
    }

    delete("/users/{userId}") {
        val userId = call.requirePathUser() ?: return@delete

        // deleteProfile also receives the caller's profile id. A Rejected outcome becomes a 409
        // profile-not-empty whose extensions drop any null count: for example, photoCount 3 with
        // the other two null gives only photoCount: 3.
        fun applyDeletion(): MutationResponse<JsonElement> =
            when (val result = profileService.deleteProfile(userId, rootDir, call.callerProfileId())) {
                is ProfileDeleteOutcome.Deleted ->
                    MutationResponse(HttpStatusCode.NoContent, ledgerJson.encodeToJsonElement(emptyMap<String, String>()))
                ProfileDeleteOutcome.NotFound ->
                    MutationResponse(HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "profile-not-found",
                            "Profile $userId not found"))
                is ProfileDeleteOutcome.Rejected -> MutationResponse(HttpStatusCode.Conflict,
                    call.problemJson(HttpStatusCode.Conflict, "profile-not-empty", result.reason,
                        extensions = mapOf(
                            "photoCount" to result.photoCount?.let { JsonPrimitive(it) },
                            "trashedCount" to result.trashedCount?.let { JsonPrimitive(it) },
                            "pendingImportCount" to result.pendingImportCount?.let { JsonPrimitive(it) },
                        ).mapNotNull { (k, v) -> v?.let { k to it } }.toMap()))
            }

        if (!ShutdownManager.startWrite()) {
            call.shuttingDown()
            return@delete
        }
        try {
            // A blank key is treated as absent, the same as in the other write routes.
            val key = call.request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
            if (key == null) {
                val response = applyDeletion()
                IdempotencyLedger.respondWith(call, response.status, ledgerJson.encodeToString(response.payload))
            } else {
                val stored = IdempotencyLedger.onceInternal(key) {
                    val response = applyDeletion()
                    response.status to ledgerJson.encodeToString(response.payload)
                }
                // Keyed or not, the delete answer goes out through the same respondWith call with
                // a status and string body.
                IdempotencyLedger.respondWith(call, stored.first, stored.second)
            }
        } finally {
            // This releases the slot taken above on every exit path from the try.
            ShutdownManager.endWrite()
        }
    }
}
