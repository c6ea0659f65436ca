package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.db.IdempotencyKeys
import com.elvaro.photobackup.server.db.writeTransaction
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.slf4j.LoggerFactory

/**
 * The `Idempotency-Key` header clients send on mutating requests.
 */
const val IDEMPOTENCY_HEADER = "Idempotency-Key"

/**
 * encodeDefaults keeps fields that still hold their default values in stored and sent bodies.
 */
internal val ledgerJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }

/**
 * Runs a mutation at most once per key and replays the stored [StoredOutcome]
 * (status + pre-serialized body) for every later request carrying the same key.
 * A request without the header is passed straight through — idempotency is
 * opt-in per request, not a server-wide requirement.
 *
 * [purgeExpired] deletes ledger rows older than [RETENTION].
 */
internal object IdempotencyLedger {
    private val logger = LoggerFactory.getLogger(this::class.java)

    /** How long a stored outcome remains replayable before cleanup deletes it. */
    private val RETENTION: Duration = Duration.ofHours(24)

    private fun once(
        key: String,
        produce: () -> StoredOutcome,
    ): StoredOutcome = writeTransaction {
        // The lookup, the mutation and the insert share one write transaction, so a key already
        // present never runs produce again.
        val existing = IdempotencyKeys.selectAll().where { IdempotencyKeys.key eq key }.firstOrNull()
        if (existing != null) {
            // Error outcomes are stored like successes, so a retry with the same key gets the same
            // 4xx/5xx back rather than a new attempt.
            logger.info("Idempotent replay for key {} -> {}", key, existing[IdempotencyKeys.statusCode])
            return@writeTransaction StoredOutcome(
                HttpStatusCode.fromValue(existing[IdempotencyKeys.statusCode]),
                existing[IdempotencyKeys.responseBody],
            )
        }
        // If produce throws, the insert below is never reached and no row exists for the key, so a
        // later retry runs the mutation again.
        val outcome = produce()
        IdempotencyKeys.insert {
            it[IdempotencyKeys.key] = key
            it[statusCode] = outcome.status.value
            it[responseBody] = outcome.body
            // Stored as ISO-8601 text in whole seconds, so every value has the same length and
            // purgeExpired can compare it as text against a cutoff built the same way.
            it[createdAt] = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        }
        outcome
    }

    /**
     * Deletes every stored outcome older than [RETENTION]. Returns the number of
     * rows purged; a no-op (returning 0) when the ledger holds nothing expired yet.
     */
    fun purgeExpired(): Int = writeTransaction {
        // With RETENTION of 24 hours, a purge at 12:00 removes rows created before 12:00 the
        // previous day.
        val cutoff = Instant.now().minus(RETENTION).truncatedTo(ChronoUnit.SECONDS).toString()
        val removed = IdempotencyKeys.deleteWhere { createdAt less cutoff }
        if (removed > 0) logger.info("[Idempotency] purged {} expired key(s)", removed)
        removed
    }

    /**
     * Runs [mutate] and responds with its result, keyed on the request's
     * `Idempotency-Key` header: the first request carrying a given key stores its
     * outcome, every retry carrying the same key replays it without re-running
     * [mutate]. No header = no deduplication: [mutate] just runs as usual.
     *
     * The response status drives the `Content-Type` header: a 4xx/5xx status is
     * sent as `application/problem+json` (RFC 7807), anything else as the plain
     * `application/json` success shape, so callers never spell the content type by hand.
     */
    suspend inline fun <reified T : Any> respond(call: ApplicationCall, crossinline mutate: () -> MutationResponse<T>) {
        // A blank header counts as absent, so a blank key is never used for deduplication.
        val key = call.request.headers[IDEMPOTENCY_HEADER]?.takeIf { it.isNotBlank() }
        if (key == null) {
            val result = mutate()
            respondWith(call, result.status, ledgerJson.encodeToString(result.payload))
            return
        }
        // The body is serialized once and stored as text, so every replay sends the same string as
        // the first response.
        val stored = onceInternal(key) {
            val result = mutate()
            result.status to ledgerJson.encodeToString(result.payload)
        }
        respondWith(call, stored.first, stored.second)
    }

    /** Like [respond], but for mutations with no response body — a bare 204. */
    suspend inline fun respondEmpty(call: ApplicationCall, crossinline mutate: () -> Unit) {
        val key = call.request.headers[IDEMPOTENCY_HEADER]?.takeIf { it.isNotBlank() }
        if (key == null) {
            mutate()
            call.respond(HttpStatusCode.NoContent)
            return
        }
        val stored = onceInternal(key) {
            mutate()
            // The empty body is only a placeholder; respondWith sends a 204 without a body.
            HttpStatusCode.NoContent to ""
        }
        respondWith(call, stored.first, stored.second)
    }

    /** Sends [body] with [status] — a bare no-content response for 204, a JSON body otherwise. */
    suspend fun respondWith(call: ApplicationCall, status: HttpStatusCode, body: String) {
        if (status == HttpStatusCode.NoContent) {
            call.respond(status)
        } else {
            call.respondText(body, contentTypeFor(status), status)
        }
    }

    /** 4xx/5xx responses are RFC 7807 problem documents; everything else is a plain JSON success body. */
    fun contentTypeFor(status: HttpStatusCode): ContentType =
        if (status.value >= 400) ContentType("application", "problem+json")
        else ContentType.Application.Json

    /** Entry point for the inline responders, which cannot call the private [once] directly. */
    fun onceInternal(
        key: String,
        produce: () -> Pair<HttpStatusCode, String>,
    ): Pair<HttpStatusCode, String> {
        val outcome = once(key) {
            val (status, body) = produce()
            StoredOutcome(status, body)
        }
        return outcome.status to outcome.body
    }
}
