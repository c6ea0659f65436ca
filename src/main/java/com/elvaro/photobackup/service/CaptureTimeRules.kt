package com.elvaro.photobackup.service

private val ISO_LIKE = Regex(
    """^\d{4}-\d{2}-\d{2}([T ]\d{2}:\d{2}(:\d{2})?(\.\d+)?(Z|[+-]\d{2}:?\d{2})?)?$"""
)

/** True when the value parses to a real date we can bucket the photo into. */
fun isFilableCaptureTime(value: String): Boolean {
    val s = value.trim()
    if (!ISO_LIKE.matches(s)) return false
    // The regex guarantees a yyyy-MM-dd prefix, so these fixed offsets always hold digits.
    val y = s.take(4).toIntOrNull() ?: return false
    val mo = s.substring(5, 7).toIntOrNull() ?: return false
    val d = s.substring(8, 10).toIntOrNull() ?: return false
    // This rejects dates the regex lets through that cannot exist, e.g. "2023-02-29", because 2023
    // is not a leap year.
    return y in 1826..2200 && mo in 1..12 && d in 1..daysIn(mo, y)
}

/** The trimmed value when it is non-blank and filable, or null. */
fun filableCaptureTimeOrNull(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() && isFilableCaptureTime(it) }

private fun daysIn(month: Int, year: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
    else -> 0
}
