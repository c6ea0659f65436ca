/*
 * Starts an import scan for one profile by asking the registry to claim a job for the owner. On
 * success the job id is stored in the shared ref so the caller can read it after the call, and a
 * 202 with a running status is returned; otherwise a 409 problem body is returned. The result
 * pairs the status with the payload encoded as a JSON string.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.model.problemJson
import com.elvaro.photobackup.server.service.MutationResponse
import com.elvaro.photobackup.server.service.ScanJobRegistry
import com.elvaro.photobackup.server.service.ScanJobStatus
import com.elvaro.photobackup.server.service.ledgerJson
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

internal class PhotoUploadScanStart(
    private val registry: ScanJobRegistry,
    private val owner: Int,
    private val context: RoutingContext,
    private val claimedJobId: Ref.ObjectRef<String?>,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        // A null from claim selects the Conflict branch, so the ref stays unset and no Location
        // header is added.
        val response = registry.claim(owner)?.let { jobId ->
            claimedJobId.element = jobId
            // Owner 7 with job id abc gives the Location /api/v2/users/7/import-scans/abc.
            context.call.response.headers.append(HttpHeaders.Location, "/api/v2/users/$owner/import-scans/$jobId")
            MutationResponse(HttpStatusCode.Accepted, ledgerJson.encodeToJsonElement(ScanJobStatus(jobId, "running")))
        } ?: MutationResponse(
            HttpStatusCode.Conflict,
            context.call.problemJson(HttpStatusCode.Conflict, "scan-already-running", "A scan is already running for profile $owner."),
        )
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
