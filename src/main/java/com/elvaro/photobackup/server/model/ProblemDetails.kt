package com.elvaro.photobackup.server.model

import com.elvaro.photobackup.communication.error.FieldError
import com.elvaro.photobackup.communication.error.ProblemType
import com.elvaro.photobackup.communication.http.ApiHeaders
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.response.respondText
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The request id header. */
const val REQUEST_ID_HEADER = ApiHeaders.REQUEST_ID

/**
 * The request id for this call: the one already set on the response, else the one the client sent.
 */
val ApplicationCall.requestId: String?
    get() = response.headers[REQUEST_ID_HEADER] ?: request.headers[REQUEST_ID_HEADER]

/**
 * Write a Problem Details (`application/problem+json`) error response (RFC 9457). `type` is a
 * short, stable kebab-case token; `detail` is a human-readable explanation; [errors] lists
 * per-field validation failures for a `422`; [extensions] adds any endpoint-specific members.
 */
suspend fun ApplicationCall.problem(
    status: HttpStatusCode,
    type: String,
    detail: String? = null,
    title: String? = null,
    errors: List<FieldError>? = null,
    extensions: Map<String, JsonElement> = emptyMap(),
) {
    // The status goes both into the JSON body and onto the HTTP response, so the two always match.
    respondText(problemJson(status, type, detail, title, errors, extensions).toString(), ContentType("application", "problem+json"), status)
}

/**
 * Builds the Problem Details body written by [problem].
 */
fun ApplicationCall.problemJson(
    status: HttpStatusCode,
    type: String,
    detail: String? = null,
    title: String? = null,
    errors: List<FieldError>? = null,
    extensions: Map<String, JsonElement> = emptyMap(),
): JsonObject = buildJsonObject {
    // Extensions are put last and replace any member with the same key, so an extension named
    // "type" or "status" overrides the standard value.
    put("type", type)
    // An unknown type falls back to the title "Something went wrong".
    put("title", title ?: type.defaultTitle())
    put("status", status.value)
    // A null detail is left out rather than written as JSON null.
    detail?.let { put("detail", it) }
    // The path of this request, identifying where the problem occurred.
    put("instance", request.path())
    // The id of this request, when one is known, for correlating with the server logs.
    requestId?.let { put("requestId", it) }
    // A null or empty list leaves out the errors member entirely. Each entry's detail is written
    // only when present.
    if (!errors.isNullOrEmpty()) {
        putJsonArray("errors") {
            for (e in errors) addJsonObject {
                put("field", e.field)
                put("code", e.code)
                e.detail?.let { put("detail", it) }
            }
        }
    }
    // Endpoint-specific members on the problem object itself (RFC 9457).
    for ((k, v) in extensions) put(k, v)
}

/**
 * Convenience 400 for a malformed or missing parameter. Sites whose detail is data-driven can still
 * call [problem] directly.
 */
suspend fun ApplicationCall.badRequest(detail: String, type: String = ProblemType.INVALID_PARAMETER) =
    problem(HttpStatusCode.BadRequest, type, detail)

/** Convenience 404 for an entity that does not exist. */
suspend fun ApplicationCall.notFound(type: String, detail: String) =
    problem(HttpStatusCode.NotFound, type, detail)

/** Convenience 422 for a semantically invalid request body, optionally with per-field errors. */
suspend fun ApplicationCall.unprocessable(type: String, detail: String, errors: List<FieldError>? = null) =
    problem(HttpStatusCode.UnprocessableEntity, type, detail, errors = errors)

/**
 * Convenience 503 for a request refused because the server is shutting down.
 */
suspend fun ApplicationCall.shuttingDown() =
    problem(HttpStatusCode.ServiceUnavailable, ProblemType.SHUTTING_DOWN, "The server is shutting down.")

/**
 * The default `title` for a problem type; unknown types get a generic one.
 */
private fun String.defaultTitle(): String = when (this) {
    "malformed-body" ->
        "The request body could not be read"
    "invalid-parameter" ->
        "A parameter was missing or malformed"
    "missing-file-part" ->
        "The upload carried no file"
    "forbidden" ->
        "Action not permitted for this user"
    "invalid-album-name" ->
        "The album could not be updated"
    "album-not-found" ->
        "No such album"
    "cover-not-a-member" ->
        "That photo is not in this album"
    "invalid-capture-time" ->
        "That is not a date media can be filed under"
    "scan-already-running" ->
        "A scan is already running for this profile"
    "scan-not-found" ->
        "No such scan job"
    "unauthorized" ->
        "Missing or wrong server password"
    "invalid-profile-name" ->
        "That profile name cannot be used"
    "profile-name-taken" ->
        "Another profile already has that name"
    "profile-not-found" ->
        "No such profile"
    "profile-not-empty" ->
        "That profile still holds media"
    "not-in-trash" ->
        "That photo is not in the trash"
    "empty-update" ->
        "The request would change nothing"
    "photo-not-found" ->
        "No such photo"
    "tag-not-found" ->
        "No such tag"
    "media-too-large" ->
        "That file is too large to upload"
    "insufficient-storage" ->
        "Server storage is full"
    "reserved-tag" ->
        "That tag is reserved"
    "shutting-down" ->
        "The server is shutting down"
    else -> "Something went wrong"
}
