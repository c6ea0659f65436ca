package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.Table

/**
 * Replay cache for idempotent requests: the status code and response body of a completed request,
 * stored under its request key together with the time it was recorded.
 */
object IdempotencyKeys : Table("idempotency_keys") {
    val key = varchar("key", 64)
    val statusCode = integer("status_code")
    val responseBody = text("response_body")
    /**
     * Timestamp kept as indexed text, so rows can be selected by recording time.
     */
    val createdAt = varchar("created_at", 50).index()
    /**
     * Only one stored response per key; a second insert with the same key fails.
     */
    override val primaryKey = PrimaryKey(key)
}
