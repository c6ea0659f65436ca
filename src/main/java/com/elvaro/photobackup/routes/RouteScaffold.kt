package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.model.badRequest
import com.elvaro.photobackup.model.notFound
import com.elvaro.photobackup.model.shuttingDown
import com.elvaro.photobackup.service.IdempotencyLedger
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ShutdownManager
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import kotlinx.serialization.encodeToString

/**
 * Executes a mutation under the write gate, honoring the `Idempotency-Key` header; without a key
 * the mutation simply runs. [mutate] returns the HTTP status plus the payload, which is encoded as
 * JSON; with a key the ledger journals and replays that status and body. During shutdown the
 * request is rejected.
 */
suspend inline fun <reified T : Any> ApplicationCall.mutating(noinline mutate: () -> MutationResponse<T>) {
    // The gate is taken before the try, so a rejected request never reaches the finally and never
    // calls endWrite. Every started write is matched by exactly one release.
    if (!ShutdownManager.startWrite()) {
        shuttingDown()
        return
    }
    try {
        // A blank header counts as no key, so the mutation runs unjournaled.
        val key = request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
        if (key == null) {
            val result = mutate()
            IdempotencyLedger.respondWith(
                call = this,
                status = result.status,
                body = ledgerJson.encodeToString(result.payload),
            )
        } else {
            val (status, body) = IdempotencyLedger.onceInternal(key) {
                val result = mutate()
                // Encoding happens inside the ledger block, so the stored body is the exact text a
                // replay sends back.
                result.status to ledgerJson.encodeToString(result.payload)
            }
            IdempotencyLedger.respondWith(this, status, body)
        }
    } finally {
        // Runs even when mutate or the response throws, so a failed request still releases the
        // write gate.
        ShutdownManager.endWrite()
    }
}

/** [mutating] for mutations whose only response is 204 No Content. */
suspend inline fun ApplicationCall.mutatingEmpty(noinline mutate: () -> Unit) {
    if (!ShutdownManager.startWrite()) {
        shuttingDown()
        return
    }
    try {
        val key = request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
        if (key == null) {
            mutate()
            respond(HttpStatusCode.NoContent)
        } else {
            val (status, body) = IdempotencyLedger.onceInternal(key) {
                mutate()
                // An empty body is journaled with 204, so a replay answers the same way as the
                // first call.
                HttpStatusCode.NoContent to ""
            }
            IdempotencyLedger.respondWith(this, status, body)
        }
    } finally {
        ShutdownManager.endWrite()
    }
}

/**
 * The `userId` path parameter, or a 400 response (and a `null` return) when absent/invalid. When
 * [mustExist] is true (the default) the profile is also checked to exist, answering a 404 (and a
 * `null` return) otherwise.
 */
suspend fun ApplicationCall.requirePathUser(
    name: String = "userId",
    mustExist: Boolean = true,
    invalidMessage: String = "Missing or invalid '$name' path parameter",
): Int? {
    val userId = pathUserId(name)
    if (userId == null) {
        badRequest(invalidMessage)
        return null
    }
    // With mustExist false, only the parsed id is checked and the database is not queried.
    if (mustExist && !DbManager.userExists(userId)) {
        notFound("profile-not-found", "Profile $userId not found")
        return null
    }
    return userId
}
