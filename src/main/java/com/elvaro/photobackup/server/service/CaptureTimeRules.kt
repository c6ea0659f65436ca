package com.elvaro.photobackup.server.service

/**
 * An ISO-like date, optionally followed by a time, fractional seconds and a zone offset.
 */
private val ISO_LIKE =
    Regex("^\\d{4}-\\d{2}-\\d{2}([T ]\\d{2}:\\d{2}(:\\d{2})?(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?)?$")

/**
 * True when [value] is an ISO-like capture time worth filing on the timeline.
 *
 * Parses STRICTLY: an out-of-range month or day (`2024-13-45`) fails the whole check, and the
 * year must lie between 1826 and 2200.
 */
fun isFilableCaptureTime(value: String): Boolean {
    val clean = value.trim()
    if (!ISO_LIKE.matches(clean)) return false
    // The regex fixes the layout yyyy-MM-dd, so these substrings are always in range. For example,
    // "2024-02-29 08:15" gives year 2024, month 2 and day 29.
    val year = clean.take(4).toIntOrNull() ?: return false
    val month = clean.substring(5, 7).toIntOrNull() ?: return false
    val day = clean.substring(8, 10).toIntOrNull() ?: return false
    if (year !in 1826..2200) return false
    if (month !in 1..12) return false
    return day in 1..daysIn(month, year)
}

/** The canonical toggle: the trimmed capture time when it is filable, otherwise null. */
fun filableCaptureTimeOrNull(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() && isFilableCaptureTime(it) }

private fun daysIn(month: Int, year: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    // Gregorian leap rule: 2000 has 29 days in February, 1900 has 28.
    2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
    else -> 0
}
