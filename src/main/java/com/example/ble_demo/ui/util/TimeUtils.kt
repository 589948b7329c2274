/*
 * Formats epoch-millisecond timestamps as text, either in the device's default time zone or in
 * UTC, and builds a label showing the default zone's current offset. Each call creates its own
 * SimpleDateFormat, so no formatter state is kept between calls.
 */
package com.example.ble_demo.ui.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object TimeUtils {
    private const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"

    fun formatLocal(timestampMs: Long, pattern: String = DEFAULT_PATTERN): String {
        // Zero or negative timestamps return the literal "0" instead of a date.
        if (timestampMs <= 0L) return "0"
        val formatter = SimpleDateFormat(pattern, Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }
        return formatter.format(Date(timestampMs))
    }

    fun formatUtc(timestampMs: Long, pattern: String = DEFAULT_PATTERN): String {
        if (timestampMs <= 0L) return "0"
        // A quoted literal adds the suffix " UTC" after whatever pattern the caller gives.
        val formatter = SimpleDateFormat("$pattern 'UTC'", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(Date(timestampMs))
    }

    fun currentTimezoneLabel(): String {
        val tz = TimeZone.getDefault()
        val offsetMs = tz.getOffset(System.currentTimeMillis())
        val hours = offsetMs / 3_600_000
        // The offset at -5:30 is -19,800,000 ms: hours is -5, and -330 % 60 is -30, which abs
        // turns into 30, giving "UTC-05:30".
        val minutes = abs((offsetMs / 60_000) % 60)
        val sign = if (hours >= 0) "+" else "-"
        return String.format("UTC%s%02d:%02d (%s)", sign, abs(hours), minutes, tz.id)
    }
}
