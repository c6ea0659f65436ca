package com.elvaro.photobackup.server.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Formatter for "yyyy-MM-dd HH:mm:ss"
private val AUDIT_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    .withZone(ZoneId.of("UTC")) // Always rendered in UTC

// Formats an ISO-8601 instant for display, falling back to the raw string if it can't be parsed
fun formatCaptureTime(isoString: String?): String {
    // The literal string "null" also counts as missing, as do null and blank.
    if (isoString.isNullOrBlank() || isoString == "null") return "unknown date/time"
    return try {
        // Input that Instant.parse rejects is returned unchanged rather than reformatted.
        val instant = Instant.parse(isoString)
        AUDIT_TIME_FORMATTER.format(instant)
    } catch (e: Exception) {
        isoString // Fallback to raw string if weirdly formatted
    }
}
