/*
 * Records audit entries, lists them newest first in cursor-paged slices and deletes entries past a
 * retention window, with each operation running in its own read or write transaction from the
 * shared DatabaseProvider. Writing looks up the user first so the stored user id and actor name
 * reflect whether that user still exists. The timestamps that ordering, paging and purging compare
 * are the strings produced by Instant.toString at insert time. A cursor encodes the last returned
 * row's timestamp and id.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.AuditLogDto
import com.elvaro.photobackup.server.model.AuditLogSlice
import com.elvaro.photobackup.server.util.CursorUtils
import java.time.Duration
import java.time.Instant
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.slf4j.LoggerFactory

/**
 * Exposed-backed implementation of [AuditLogRepository].
 *
 * Writes and queries audit log entries for user and system actions, and purges
 * entries older than a retention period.
 */
class ExposedAuditLogRepository(private val dbProvider: DatabaseProvider) : AuditLogRepository {
    private val logger = LoggerFactory.getLogger(ExposedAuditLogRepository::class.java)
    override fun logAction(userIdVal: Int?, actionVal: String, detailsVal: String, photoIdVal: Int?, actorNameOverride: String?): AuditLogDto = dbProvider.writeTransaction {
        val userRow = userIdVal?.let { id ->
            Users.selectAll().where { Users.id eq id }.firstOrNull()
        }
        // The user id is only recorded if the user still exists
        val resolvedUserId = userRow?.let { userIdVal }

        // The actor name is chosen in this order: the explicit override, then the user's display
        // name, then UNKNOWN_ACTOR. For example, userIdVal 7 for a deleted user with no override
        // stores a null userId and UNKNOWN_ACTOR.
        val actorName = actorNameOverride ?: userRow?.get(Users.displayName) ?: AuditLogRepository.UNKNOWN_ACTOR

        // The same string is written to the row and returned in the DTO, so callers see exactly
        // the stored value.
        val ts = Instant.now().toString()
        val insertedId = AuditLogs.insertAndGetId {
            it[AuditLogs.userId] = resolvedUserId
            it[AuditLogs.actorName] = actorName
            it[AuditLogs.action] = actionVal
            it[AuditLogs.details] = detailsVal
            it[AuditLogs.timestamp] = ts
            it[AuditLogs.photoId] = photoIdVal
        }
        logger.info("logAction: logged action '{}' by '{}' (id {})", actionVal, actorName, resolvedUserId)
        AuditLogDto(
            id = insertedId.value,
            userId = resolvedUserId,
            actorName = actorName,
            action = actionVal,
            details = detailsVal,
            timestamp = ts,
            photoId = photoIdVal
        )
    }

    /**
     * With a null user id no user lookup happens, and the SYSTEM_ACTOR override always supplies
     * the name.
     */
    override fun logSystemAction(actionVal: String, detailsVal: String, photoIdVal: Int?): AuditLogDto =
        logAction(
            userIdVal = null,
            actionVal = actionVal,
            detailsVal = detailsVal,
            photoIdVal = photoIdVal,
            actorNameOverride = AuditLogRepository.SYSTEM_ACTOR
        )

    override fun getAuditLogs(limit: Int, cursor: String?, userIdVal: Int?): AuditLogSlice = dbProvider.readTransaction {
        var query = AuditLogs.selectAll()

        if (userIdVal != null) {
            query = query.andWhere { AuditLogs.userId eq userIdVal }
        }

        val cursorData = CursorUtils.decode(cursor)
        if (cursorData != null) {
            val (lastSortValue, lastId) = cursorData
            if (lastSortValue != null) {
                // Keyset condition for rows that come after the cursor in (timestamp DESC, id
                // DESC) order. The id comparison breaks ties between entries that share a
                // timestamp, so none are skipped or repeated across pages.
                query = query.andWhere {
                    (AuditLogs.timestamp less lastSortValue) or
                            ((AuditLogs.timestamp eq lastSortValue) and (AuditLogs.id less lastId))
                }
            }
        }

        val orderedQuery = query.orderBy(AuditLogs.timestamp to SortOrder.DESC, AuditLogs.id to SortOrder.DESC)
        // One row beyond the limit is fetched only to learn whether another page exists. With
        // limit 20, a result of 21 rows returns 20 items and a cursor built from the 20th.
        val rows = orderedQuery.limit(limit + 1).toList()

        val resultRows = rows.take(limit)
        // The isNotEmpty check covers a limit of 0, where one extra row may exist but there is no
        // last returned row to build a cursor from.
        val nextCursor = if (rows.size > limit && resultRows.isNotEmpty()) {
            val lastRow = resultRows.last()
            CursorUtils.encode(lastRow[AuditLogs.timestamp], lastRow[AuditLogs.id].value, "DESC")
        } else {
            null
        }

        val items = resultRows.map { row -> row.toAuditLogDto() }

        AuditLogSlice(items, nextCursor)
    }

    /**
     * Returns the number of deleted rows. With retentionDays 30, entries whose timestamp string
     * sorts before the string for now minus 30 days are removed.
     */
    override fun purgeExpiredAuditLogs(retentionDays: Long): Int = dbProvider.writeTransaction {
        val threshold = Instant.now().minus(Duration.ofDays(retentionDays))
        val thresholdStr = threshold.toString()
        AuditLogs.deleteWhere { timestamp less thresholdStr }
    }
}
