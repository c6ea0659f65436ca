/*
 * Registers the Ktor handlers that list, read, create, rename and delete profiles through
 * DbManager. Each write handler first checks its path and body, then brackets the work with
 * ShutdownManager.startWrite and endWrite. Inside that bracket it builds a mutate lambda that
 * returns a status and a JSON body string. When the Idempotency-Key header is non-blank the lambda
 * goes to IdempotencyLedger.onceInternal; otherwise it runs directly. Either way
 * IdempotencyLedger.respondWith sends the pair. Creating a profile also makes per-user directories
 * under rootDir, and both create and rename record an audit action.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.db.DbManager
import com.elvaro.photobackup.db.ProfileDeleteOutcome
import com.elvaro.photobackup.db.ProfileUpdateOutcome
import com.elvaro.photobackup.model.FieldError
import com.elvaro.photobackup.model.UserCreateRequest
import com.elvaro.photobackup.model.UserDto
import com.elvaro.photobackup.model.UserUpdateRequest
import com.elvaro.photobackup.model.notFound
import com.elvaro.photobackup.model.problem
import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.model.shuttingDown
import com.elvaro.photobackup.model.unprocessable
import com.elvaro.photobackup.service.IdempotencyLedger
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ShutdownManager
import com.elvaro.photobackup.service.ledgerJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import java.io.File
import kotlin.reflect.typeOf
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Profile endpoints: `GET /users`, `GET /users/{userId}`,
 * `POST /users`, `PATCH /users/{userId}`, and `DELETE /users/{userId}`.
 *
 * The `POST`, `PATCH` and `DELETE` handlers honour `Idempotency-Key`.
 */
fun Route.userRoutes(rootDir: File) {

    // --- GET /users -------------------------------------------------------
    get("/users") {
        // Responds with every profile DbManager returns in one body; no paging or filtering is
        // applied here.
        call.respond(HttpStatusCode.OK, DbManager.getAllUsers())
    }

    // --- POST /users ------------------------------------------------------
    post("/users") {
        // receiveNullable yields null for a null body. That case is turned into the same exception
        // type Ktor raises for an unconvertible body, so both take one error path.
        val req = call.receiveNullable<UserCreateRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<UserCreateRequest>())
        // Validation, both clash checks and registration all use the trimmed value, so "  Ann " is
        // checked and stored as "Ann".
        val displayName = req.displayName.trim()

        // validateDisplayName returns null for an acceptable name, or else a reason string. The
        // reason is used as both the problem detail and the /displayName field error.
        DbManager.validateDisplayName(displayName)?.let { reason ->
            call.unprocessable(
                "invalid-profile-name", reason,
                listOf(FieldError("/displayName", "invalid", reason)),
            )
            return@post
        }
        // With an `Idempotency-Key` the clash check runs inside the ledger (in `mutate`), so a retry
        // of the create that made this very name replays its stored 201.
        if (call.request.headers["Idempotency-Key"].isNullOrBlank() && DbManager.isDisplayNameTaken(displayName)) {
            call.problem(
                HttpStatusCode.Conflict, "profile-name-taken",
                "A profile called '$displayName' already exists.",
                extensions = listOf(FieldError("/displayName", "taken")),
            )
            return@post
        }

        // Validation and the unkeyed clash check run before this point, so bad input still gets 422
        // or 409 during shutdown. `endWrite` is reached only when `startWrite` returned true.
        if (!ShutdownManager.startWrite()) { call.shuttingDown(); return@post }
        try {
            // A blank header is treated as absent, which matches the isNullOrBlank test used for
            // the unkeyed clash check above.
            val key = call.request.headers["Idempotency-Key"]
                ?.takeIf { it.isNotBlank() }

            // The label allows an early return with a 409 pair. The clash is checked again here
            // because on the keyed path this is the only check, and on the unkeyed path another
            // request may have taken the name since the first check. The lambda returns
            // Pair<HttpStatusCode, String>.
            val mutate = mutate@{
                if (DbManager.isDisplayNameTaken(displayName)) return@mutate HttpStatusCode.Conflict to call.problemJson(
                    HttpStatusCode.Conflict, "profile-name-taken", "A profile called '$displayName' already exists.",
                    errors = listOf(FieldError("/displayName", "taken")),
                ).toString()
                // A null from registerUser after validation passed is turned into an
                // IllegalStateException rather than a response.
                val user = DbManager.registerUser(displayName)
                    ?: error("registerUser returned null for a name that passed validation")
                // The directories are import/<importFolder> and storage/<id> under rootDir. The
                // Boolean result of mkdirs is ignored.
                File(rootDir, "import/${user.importFolder}").mkdirs()
                File(rootDir, "storage/${user.id}").mkdirs()
                DbManager.logAction(
                    user.id, "CREATE_PROFILE",
                    "Created profile '${user.displayName}'"
                )
                // The header is set on the current call as a side effect of running the lambda. It
                // is not part of the status/body pair the lambda returns.
                call.response.headers.append("Location", "/api/v2/users/${user.id}")
                // The body is wrapped in MutationResponse and then split into status and encoded
                // string, the same shape the PATCH and DELETE lambdas produce.
                MutationResponse(
                    HttpStatusCode.Created,
                    ledgerJson.encodeToJsonElement(UserDto.serializer(), user)
                ).let { it.status to ledgerJson.encodeToString(JsonElement.serializer(), it.payload) }
            }

            if (key == null) {
                val result = mutate()
                IdempotencyLedger.respondWith(call, result.first, result.second)
            } else {
                // With a key, the lambda is handed to the ledger, and the status/body pair it
                // returns is what gets sent.
                val (status, body) = IdempotencyLedger.onceInternal(key, mutate)
                IdempotencyLedger.respondWith(call, status, body)
            }
        } finally { ShutdownManager.endWrite() }
    }

    // --- GET /users/{userId} ----------------------------------------------
    get("/users/{userId}") {
        // With mustExist = false, existence is checked later by DbManager itself. A null result
        // ends this handler without a further response here.
        val userId = call.requirePathUser(mustExist = false) ?: return@get
        val user = DbManager.getUser(userId)
            ?: return@get call.notFound("profile-not-found", "Profile $userId not found")
        call.respond(HttpStatusCode.OK, user)
    }

    // --- PATCH /users/{userId} --------------------------------------------
    patch("/users/{userId}") {
        val userId = call.requirePathUser(mustExist = false) ?: return@patch
        val req = call.receiveNullable<UserUpdateRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<UserUpdateRequest>())

        // Unlike POST, no name validation runs before this gate. A rename attempted during
        // shutdown therefore gets the shutdown response even if the name is invalid.
        if (!ShutdownManager.startWrite()) { call.shuttingDown(); return@patch }
        try {
            val key = call.request.headers["Idempotency-Key"]
                ?.takeIf { it.isNotBlank() }

            // Maps each ProfileUpdateOutcome to a status and problem or user body. The mapping is
            // done inside the lambda so that a keyed retry goes through the ledger like a success
            // does.
            val mutate = {
                when (val outcome = DbManager.updateDisplayName(userId, req.displayName)) {
                    is ProfileUpdateOutcome.Updated -> {
                        // An action is logged only for a successful rename. Not-found and rejected
                        // outcomes leave no audit entry.
                        DbManager.logAction(
                            userId, "UPDATE_PROFILE",
                            "Renamed profile to '${outcome.user.displayName}'"
                        )
                        MutationResponse(HttpStatusCode.OK,
                            ledgerJson.encodeToJsonElement(UserDto.serializer(), outcome.user))
                    }
                    ProfileUpdateOutcome.NotFound -> MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "profile-not-found",
                            "Profile $userId not found"),
                    )
                    is ProfileUpdateOutcome.Rejected -> {
                        // Rejected carries only a reason, so the clash is worked out again while
                        // ignoring this user's own profile. For example, if user 7 asks for a name
                        // user 3 holds, the result is 409 profile-name-taken; a name rejected for
                        // another reason gives 422 invalid-profile-name.
                        val conflict = DbManager.isDisplayNameTaken(
                            req.displayName.trim(), excludingUserId = userId
                        )
                        if (conflict) MutationResponse(
                            HttpStatusCode.Conflict,
                            call.problemJson(HttpStatusCode.Conflict, "profile-name-taken",
                                outcome.reason,
                                extensions = listOf(FieldError("/displayName", "taken"))),
                        ) else MutationResponse(
                            HttpStatusCode.UnprocessableEntity,
                            call.problemJson(HttpStatusCode.UnprocessableEntity,
                                "invalid-profile-name", outcome.reason,
                                extensions = listOf(FieldError("/displayName", "invalid",
                                    outcome.reason))),
                        )
                    }
                }.let { it.status to ledgerJson.encodeToString(JsonElement.serializer(), it.payload) }
            }

            if (key == null) {
                val result = mutate()
                IdempotencyLedger.respondWith(call, result.first, result.second)
            } else {
                val (status, body) = IdempotencyLedger.onceInternal(key, mutate)
                IdempotencyLedger.respondWith(call, status, body)
            }
        } finally { ShutdownManager.endWrite() }
    }

    // --- DELETE /users/{userId} -------------------------------------------
    delete("/users/{userId}") {
        // DELETE reads no body, so only the path is checked before the shutdown gate.
        val userId = call.requirePathUser(mustExist = false) ?: return@delete
        if (!ShutdownManager.startWrite()) { call.shuttingDown(); return@delete }
        try {
            val key = call.request.headers["Idempotency-Key"]
                ?.takeIf { it.isNotBlank() }
            // Maps ProfileDeleteOutcome to one of three results. Deleted gives 204 with an empty
            // JSON object as the stored body, NotFound gives 404, and Rejected gives 409
            // profile-not-empty.
            val mutate = {
                when (val outcome = DbManager.deleteProfile(userId, rootDir, userId)) {
                    is ProfileDeleteOutcome.Deleted ->
                        MutationResponse(HttpStatusCode.NoContent,
                            ledgerJson.encodeToJsonElement(MapSerializer(String.serializer(), String.serializer()), emptyMap()))
                    ProfileDeleteOutcome.NotFound -> MutationResponse(
                        HttpStatusCode.NotFound,
                        call.problemJson(HttpStatusCode.NotFound, "profile-not-found",
                            "Profile $userId not found"),
                    )
                    is ProfileDeleteOutcome.Rejected -> MutationResponse(
                        HttpStatusCode.Conflict,
                        call.problemJson(HttpStatusCode.Conflict, "profile-not-empty",
                            outcome.reason,
                            extras = buildMap {
                                // Each count is added only when the outcome supplies it. For
                                // example, photoCount = 3 with the other two counts null adds only
                                // "photoCount": 3 to the problem body.
                                outcome.photoCount?.let { put("photoCount", JsonPrimitive(it)) }
                                outcome.trashedCount?.let { put("trashedCount", JsonPrimitive(it)) }
                                outcome.pendingImportCount?.let {
                                    put("pendingImportCount", JsonPrimitive(it))
                                }
                            }),
                    )
                }.let { it.status to ledgerJson.encodeToString(JsonElement.serializer(), it.payload) }
            }
            // Same dispatch as POST and PATCH: run the lambda directly without a key, or pass it
            // to the ledger with one. The result is sent through respondWith in both cases.
            if (key == null) {
                val result = mutate()
                IdempotencyLedger.respondWith(call, result.first, result.second)
            } else {
                val (status, body) = IdempotencyLedger.onceInternal(key, mutate)
                IdempotencyLedger.respondWith(call, status, body)
            }
        } finally { ShutdownManager.endWrite() }
    }

}
