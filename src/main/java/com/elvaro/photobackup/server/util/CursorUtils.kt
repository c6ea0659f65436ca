/*
 * Packs a pagination position (optional sort key, row id, sort order) into "key|id|order" as
 * unpadded URL-safe Base64, and unpacks it; decode returns null for a blank or malformed cursor.
 */
package com.elvaro.photobackup.server.util

import java.util.Base64

object CursorUtils {
    fun encode(sortKey: String?, id: Int, sortOrder: String): String {
        // A null key is written as empty, and decode turns an empty or blank key back into null.
        val keyPart = sortKey ?: ""
        val payload = "$keyPart|$id|$sortOrder"
        return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray())
    }

    fun decode(cursor: String?): Triple<String?, Int, String>? {
        if (cursor.isNullOrBlank()) return null
        return try {
            val decoded = String(Base64.getUrlDecoder().decode(cursor))
            val parts = decoded.split("|")
            // Fewer than three fields, such as "abc|5", is treated as a malformed cursor.
            if (parts.size < 3) return null

            val key = if (parts[0].isBlank()) null else parts[0]
            // A non-numeric id throws here, and the catch below turns it into null.
            val id = parts[1].toInt()
            val order = parts[2]

            Triple(key, id, order)
        } catch (e: Exception) {
            null // invalid cursor ignored safely
        }
    }
}
