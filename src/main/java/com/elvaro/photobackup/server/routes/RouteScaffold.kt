/*
 * Wraps mutating route handlers so each write is admitted by ShutdownManager. When the request
 * carries a non-blank Idempotency-Key, the write goes through IdempotencyLedger.onceInternal, and
 * the mutation's result is kept as a status paired with an encoded body. mutating serializes a
 * MutationResponse payload with ledgerJson, while mutatingEmpty records NoContent with an empty
 * body. Every admitted write is paired with endWrite in a finally block, even when the mutation
 * throws. The requirePathUser helpers parse a path user id and send badRequest or notFound
 * themselves, returning null so the caller just stops.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.model.badRequest
import com.elvaro.photobackup.server.model.notFound
import com.elvaro.photobackup.server.model.shuttingDown
import com.elvaro.photobackup.server.service.IdempotencyLedger
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.ShutdownManager
import com.elvaro.photobackup.server.service.ledgerJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

import kotlinx.serialization.serializer

internal suspend inline fun <reified T : Any> ApplicationCall.mutating(
    crossinline mutate: () -> MutationResponse<T>,
) {
    // A refused write sends the shutting-down response and returns before the try, so endWrite is
    // not called for a write that never started.
    if (!ShutdownManager.startWrite()) {
        shuttingDown()
        return
    }
    try {
        // A non-blank Idempotency-Key makes the ledger replay the first recorded response
        val key = request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
        if (key == null) {
            val mutation = mutate()
            // Encoding before respondWith means the keyed and unkeyed branches both hand the same
            // responder a String body.
            val body = ledgerJson.encodeToString(serializer<T>(), mutation.payload)
            IdempotencyLedger.respondWith(this, mutation.status, body)
        } else {
            val recorded = IdempotencyLedger.onceInternal(key) {
                val mutation = mutate()
                mutation.status to ledgerJson.encodeToString(serializer<T>(), mutation.payload)
            }
            IdempotencyLedger.respondWith(this, recorded.first, recorded.second)
        }
    } finally {
        ShutdownManager.endWrite()
    }
}

internal suspend inline fun ApplicationCall.mutatingEmpty(crossinline mutate: () -> Unit) {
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
            val recorded = IdempotencyLedger.onceInternal(key) {
                mutate()
                // The empty body is what gets recorded, so a replay for the same key also answers
                // NoContent.
                HttpStatusCode.NoContent to ""
            }
            IdempotencyLedger.respondWith(this, recorded.first, recorded.second)
        }
    } finally {
        ShutdownManager.endWrite()
    }
}

/**
 * Runs [mutation] (an extracted route body) once per non-blank Idempotency-Key, every time without
 * one, and sends the status and body it returned or the ledger replayed.
 */
internal suspend fun ApplicationCall.respondOnce(mutation: () -> Pair<HttpStatusCode, String>) {
    val key = request.headers["Idempotency-Key"]?.takeIf { it.isNotBlank() }
    val (status, body) = if (key == null) mutation() else IdempotencyLedger.onceInternal(key, mutation)
    IdempotencyLedger.respondWith(this, status, body)
}

suspend fun ApplicationCall.requirePathUser(
    name: String = "userId",
    invalidMessage: String = "Missing or invalid '$name' path parameter",
): Int? = pathUserId(name) ?: run {
    badRequest(invalidMessage)
    null
}

suspend fun ApplicationCall.requirePathUser(
    userRepository: UserRepository,
    name: String = "userId",
    invalidMessage: String = "Missing or invalid '$name' path parameter",
): Int? {
    // Null from the first overload means the 400 response was already sent, so the repository is
    // not queried.
    val userId = requirePathUser(name, invalidMessage) ?: return null
    if (!userRepository.userExists(userId)) {
        notFound("profile-not-found", "Profile $userId not found")
        return null
    }
    return userId
}
