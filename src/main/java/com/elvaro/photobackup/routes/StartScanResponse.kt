/*
 * Claims a scan job for a profile through ScanJobRegistry and builds the reply: 409 with a problem
 * body when no job is granted, otherwise 202 with the job status and a Location header. The
 * granted id is also written into the shared claimedJobId reference, which is how the caller
 * learns it, since invoke returns only the status and serialized body.
 */
package com.elvaro.photobackup.routes

import com.elvaro.photobackup.model.problemJson
import com.elvaro.photobackup.service.MutationResponse
import com.elvaro.photobackup.service.ScanJobRegistry
import com.elvaro.photobackup.service.ScanJobStatus
import com.elvaro.photobackup.service.ledgerJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.ResponseHeaders
import io.ktor.server.routing.RoutingContext

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.JsonElement

/** POST /import-scans: 409 scan-already-running when a scan is already claimed, else 202 with a Location header. */
internal class StartScanResponse(
    private val owner: Int,
    private val context: RoutingContext,
    private val claimedJobId: Ref.ObjectRef<String?>,
) : () -> Pair<HttpStatusCode, String> {
    override fun invoke(): Pair<HttpStatusCode, String> {
        val jobId = ScanJobRegistry.claim(owner)
        val response = if (jobId == null) {
            MutationResponse(
                HttpStatusCode.Conflict,
                context.call.problemJson(
                    HttpStatusCode.Conflict,
                    "scan-already-running",
                    "A scan is already running for profile $owner.",
                ),
            )
        } else {
            // This is set only on success, so after a 409 the reference keeps whatever value the
            // caller gave it.
            claimedJobId.element = jobId
            // For owner 7 and job id j the header reads /api/v2/users/7/import-scans/j; it goes
            // onto the live response before invoke returns.
            context.call.response.headers.append("Location", "/api/v2/users/$owner/import-scans/$jobId")
            MutationResponse(
                HttpStatusCode.Accepted,
                ledgerJson.encodeToJsonElement(
                    ScanJobStatus.serializer(),
                    ScanJobStatus(jobId, "running"),
                ),
            )
        }
        return response.status to ledgerJson.encodeToString(JsonElement.serializer(), response.payload)
    }
}
