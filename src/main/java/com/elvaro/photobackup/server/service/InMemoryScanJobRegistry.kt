/*
 * Tracks background scan jobs in two concurrent maps: one holds jobs by id, the other holds the
 * one running job id for each user. claim reserves the user's slot atomically and only then
 * creates a RUNNING job. complete or fail rewrites that job with a finish time and releases the
 * slot. status reads the job back until the retention window passes, and purgeExpired deletes
 * those expired rows.
 */
package com.elvaro.photobackup.server.service

import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory

/**
 * In-process [ScanJobRegistry]. Finished results are kept for [RETENTION] so they can be
 * polled; after that [status] no longer reports them and [purgeExpired] removes them.
 *
 * State is per-JVM: jobs are not kept across a restart.
 */
class InMemoryScanJobRegistry : ScanJobRegistry {
    private val logger = LoggerFactory.getLogger(InMemoryScanJobRegistry::class.java)
    /**
     * Finished jobs count as expired once their finish time is more than one hour in the past;
     * running jobs have no finish time and never expire.
     */
    private val RETENTION = Duration.ofHours(1)

    private data class Job(
        val jobId: String,
        val userId: Int,
        val status: String,
        val result: ScanResult? = null,
        val message: String? = null,
        val finishedAt: Instant? = null,
    )

    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * A user appears here only between a successful claim and the finish of that same job, which
     * limits each user to one running scan.
     */
    private val runningByUser = ConcurrentHashMap<Int, String>() // userId -> running jobId

    override fun claim(userId: Int): String? {
        val jobId = UUID.randomUUID().toString()
        // putIfAbsent is atomic, so when two claims for one user race, only one sees null and goes
        // on; the other is refused.
        val heldBy = runningByUser.putIfAbsent(userId, jobId)
        if (heldBy != null) {
            logger.info("Refusing scan for profile {}: job {} is still running", userId, heldBy)
            return null
        }
        jobs[jobId] = Job(jobId = jobId, userId = userId, status = ScanStatus.RUNNING)
        logger.info("Scan job {} claimed for profile {}", jobId, userId)
        return jobId
    }

    override fun complete(jobId: String, result: ScanResult) {
        finish(jobId) { it.copy(status = ScanStatus.COMPLETED, result = result) }
        logger.info(
            "Scan job {} completed: scanned={}, imported={}, duplicates={}, errors={}",
            jobId, result.scanned, result.imported, result.duplicates, result.errors,
        )
    }

    override fun fail(jobId: String, message: String) {
        finish(jobId) { it.copy(status = ScanStatus.FAILED, message = message) }
        logger.warn("Scan job {} failed: {}", jobId, message)
    }

    private fun finish(jobId: String, transition: (Job) -> Job) {
        // An unknown or already purged id is ignored here, though complete and fail still log it.
        val job = jobs[jobId] ?: return
        jobs[jobId] = transition(job).copy(finishedAt = Instant.now())
        // The two-argument remove frees the slot only if it still maps to this job, so a late
        // finish cannot release a newer job's claim.
        runningByUser.remove(job.userId, jobId)
    }

    override fun status(jobId: String, ownerId: Int?): ScanJobStatus? {
        val job = jobs[jobId] ?: return null
        // A null ownerId skips the ownership check; a wrong owner gets null, the same answer as an
        // unknown id.
        if (ownerId != null && job.userId != ownerId) return null
        // With finishedAt at 10:00 and the clock at 11:00:01, the cutoff is 10:00:01, finishedAt
        // is before it, and null is returned.
        if (job.finishedAt?.isBefore(Instant.now().minus(RETENTION)) == true) return null
        return ScanJobStatus(
            jobId = job.jobId,
            status = job.status,
            scanned = job.result?.scanned ?: 0,
            imported = job.result?.imported ?: 0,
            duplicates = job.result?.duplicates ?: 0,
            errors = job.result?.errors ?: 0,
            message = job.message,
        )
    }

    override fun purgeExpired(): Int {
        val cutoff = Instant.now().minus(RETENTION)
        val expired = jobs.values.filter { it.finishedAt?.isBefore(cutoff) == true }
        expired.forEach { jobs.remove(it.jobId) }
        if (expired.isNotEmpty()) logger.info("Purged {} expired scan job result(s)", expired.size)
        return expired.size
    }

    override fun resetForTests() {
        jobs.clear()
        runningByUser.clear()
    }
}
