/*
 * Turns request headers, path segments and query strings into typed values, validates the `sort`
 * parameter, and assembles the server's routes. `configureRouting` adds a setup-phase interceptor
 * that echoes a request ID. It then mounts the optional TV routes and the static web client,
 * followed by the `/api/v2` block. That block first installs `ServerPasswordGate` and then
 * registers each route group with dependencies fetched from Koin. Because the gate is
 * route-scoped, it covers only what is registered inside `/api/v2`.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.config.ServerConfig
import com.elvaro.photobackup.server.db.AlbumRepository
import com.elvaro.photobackup.server.db.AuditLogRepository
import com.elvaro.photobackup.server.db.DatabaseProvider
import com.elvaro.photobackup.server.db.LibraryGenerationRepository
import com.elvaro.photobackup.server.db.PhotoFeedRepository
import com.elvaro.photobackup.server.db.PhotoRepository
import com.elvaro.photobackup.server.db.TagRepository
import com.elvaro.photobackup.server.db.TvRepository
import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.model.problem
import com.elvaro.photobackup.server.service.AlbumService
import com.elvaro.photobackup.server.service.FolderScanner
import com.elvaro.photobackup.server.service.MediaService
import com.elvaro.photobackup.server.service.PhotoImporter
import com.elvaro.photobackup.server.service.ProfileService
import com.elvaro.photobackup.server.service.ScanJobRegistry
import com.elvaro.photobackup.server.service.ScreenCacheManager
import com.elvaro.photobackup.server.service.ServerIdentity
import com.elvaro.photobackup.server.service.TagService
import com.elvaro.photobackup.server.service.TrashService
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.RouteScopedPlugin
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.http.content.staticResources
import io.ktor.server.request.path
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.util.UUID
import org.koin.ktor.ext.get

/**
 * An absent header or one that is not an integer gives null, e.g. " 7 " gives 7 and "seven" gives
 * null; callers decide how to treat null.
 */
fun ApplicationCall.callerProfileId(): Int? =
    request.headers["Profile-Id"]?.trim()?.toIntOrNull()

/**
 * The same pattern as the two helpers below: the segment is trimmed and parsed, so "12 " gives 12,
 * while "abc" or a missing parameter gives null.
 */
fun ApplicationCall.pathUserId(name: String = "userId"): Int? =
    parameters[name]?.trim()?.toIntOrNull()

fun ApplicationCall.pathPhotoId(name: String = "photoId"): Int? =
    parameters[name]?.trim()?.toIntOrNull()

fun ApplicationCall.pathAlbumId(name: String = "albumId"): Int? =
    parameters[name]?.trim()?.toIntOrNull()

/**
 * Unparseable or absent values fall back to the default, and the result is always clamped: "500"
 * gives 200, "0" gives 1, "x" gives 50; coerceIn throws if max is below 1.
 */
fun ApplicationCall.limitParam(default: Int = 50, max: Int = 200): Int =
    (request.queryParameters["limit"]?.trim()?.toIntOrNull() ?: default).coerceIn(1, max)

/**
 * A blank or whitespace-only cursor counts as absent, so paging starts from the beginning.
 */
fun ApplicationCall.cursorParam(): String? =
    request.queryParameters["cursor"]?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Matching is case-insensitive, so `view=IDS` also selects the id-only projection.
 */
fun ApplicationCall.wantsIdProjection(): Boolean =
    request.queryParameters["view"]?.trim()?.lowercase() == "ids"

/** The single sortable field: `captureTime`. */
const val SORT_FIELD_CAPTURE_TIME = "captureTime"

/**
 * Validates the `sort` query parameter (`field[:asc|desc]`). Only `captureTime` is accepted;
 * any other field yields a failure carrying the field name. Returns the SQL order direction
 * (`"ASC"` / `"DESC"`), defaulting to `"DESC"`.
 */
fun ApplicationCall.sortOrderOrNull(): Result<String> {
    // An absent or blank `sort` gives DESC, the same as `captureTime:desc`.
    val raw = request.queryParameters["sort"]?.trim().orEmpty()
    if (raw.isEmpty()) return Result.success("DESC")
    val field = raw.substringBefore(':').trim()
    // With no colon, the direction defaults to "desc". Any direction other than "asc" also means
    // DESC, e.g. `captureTime:up` gives DESC.
    val dir = raw.substringAfter(':', "desc").trim().lowercase()
    // The field comparison is case-sensitive, so `capturetime` fails; the exception message is the
    // field name, ready for `rejectSort`.
    if (field != SORT_FIELD_CAPTURE_TIME) return Result.failure(IllegalArgumentException(field))
    return Result.success(if (dir == "asc") "ASC" else "DESC")
}

/** Convenience for `?sort=…` invalid-parameter rejections. */
suspend fun ApplicationCall.rejectSort(field: String) = problem(
    HttpStatusCode.UnprocessableEntity,
    type = "invalid-parameter",
    detail = "Cannot sort by '$field'. This server orders feeds by '$SORT_FIELD_CAPTURE_TIME' only.",
)

/**
 * Wires the `/api/v2` surface plus the `/tv` and `/app` surfaces. The API routes sit behind the
 * [ServerPasswordGate]; the TV routes and the web client bundle are served outside the gate.
 */
fun Application.configureRouting(
    config: ServerConfig,
    @Suppress("UNUSED_PARAMETER") pools: DatabaseProvider,
) {
    val rootDir = config.rootDir
    val tvEnabled = config.tvEnabled

    // Echo X-Request-ID, generating one when absent.
    intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
        // A blank header counts as missing and gets a fresh UUID. This runs in the Setup phase, so
        // the ID is on the response before any handler or gate rejection answers.
        val rid = context.request.headers["X-Request-ID"]?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        context.response.headers.append("X-Request-ID", rid)
    }

    routing {
        // Registered outside `/api/v2`, so the password gate never applies to TV routes; they
        // exist only when TV support is enabled.
        if (tvEnabled) tvRoutes(rootDir, get<TvRepository>(), get<ScreenCacheManager>())
        // The bundled web client: /app/ serves resources/web/index.html and its assets.
        staticResources("/app", "web", index = "index.html")
        get("/app") { call.respondRedirect("/app/", permanent = false) }
        route("/api/v2") {
            // The password is read into a local before the plugin's configuration block sets it.
            val serverPassword = config.password
            // Installed before any child route, so every route group below runs behind the gate.
            install(ServerPasswordGate) { password = serverPassword }
            // Each dependency is looked up in Koin once, while the routes are built, not per
            // request.
            discoveryRoutes(config, get<ServerIdentity>())
            userRoutes(rootDir, get<UserRepository>(), get<ProfileService>())
            photoUploadRoutes(
                rootDir, get<PhotoRepository>(), get<UserRepository>(), get<PhotoImporter>(),
                get<ScanJobRegistry>(), get<FolderScanner>(), get<MediaService>(),
            )
            photoRoutes(rootDir, get<PhotoRepository>(), get<TrashService>(), get<MediaService>(), get<ScreenCacheManager>())
            photoFeedRoutes(get<PhotoFeedRepository>(), get<LibraryGenerationRepository>(), get<PhotoRepository>(), get<UserRepository>())
            // The hard-delete switch from the server config is passed on to the trash routes.
            trashRoutes(rootDir, get<TrashService>(), get<LibraryGenerationRepository>(), config.hardDeleteEnabled)
            albumRoutes(get<AlbumRepository>(), get<AlbumService>(), get<PhotoFeedRepository>(), get<LibraryGenerationRepository>())
            tagRoutes(get<TagRepository>(), get<TagService>(), get<PhotoFeedRepository>(), get<LibraryGenerationRepository>(), get<UserRepository>())
            auditRoutes(get<AuditLogRepository>())
        }
    }
}

/**
 * When a password is configured, rejects requests lacking the matching `X-Server-Password`
 * header with a 401 `unauthorized` problem. The root and discovery paths (`/`, `/api`,
 * `/api/v2`) stay reachable without the password.
 */
val ServerPasswordGate: RouteScopedPlugin<ServerPasswordConfig> =
    createRouteScopedPlugin("ServerPasswordGate", ::ServerPasswordConfig) {
        // Read once at install time; later changes to the config object are not seen.
        val required = pluginConfig.password
        onCall { call ->
            if (required.isNullOrBlank()) return@onCall
            // Stripping a trailing slash lets `/api/v2/` match the exemption, and `/` becomes "".
            val path = call.request.path().removeSuffix("/")
            if (path == "" || path == "/api" || path == "/api/v2") return@onCall
            // Exact, case-sensitive comparison; a missing header is null and never matches a
            // non-blank password.
            if (call.request.headers["X-Server-Password"] != required) {
                call.problem(
                    HttpStatusCode.Unauthorized,
                    "unauthorized",
                    "Invalid or missing server password.",
                )
            }
        }
    }
