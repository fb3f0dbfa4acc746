package com.jalnevia.strata.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Formatting helpers: byte sizes (1024-based), lenient ISO-8601 date parsing,
 * dates, relative times and initials.
 */
object Format {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    fun size(bytes: Long): String {
        // Below 1024 the count is exact, so the idx==0 branch below never applies.
        if (bytes < 1024) return "$bytes B"
        var n = bytes.toDouble()
        var idx = 0
        // Division stops at TB, so 2048 TiB prints as "2048 TB".
        while (n >= 1024 && idx < units.lastIndex) { n /= 1024; idx++ }
        // Values of 100 or more drop the decimal: 1536 gives "1.5 KB", and 150·1024² gives "150
        // MB".
        val digits = if (n >= 100 || idx == 0) 0 else 1
        return String.format(Locale.US, "%.${digits}f %s", n, units[idx])
    }

    /** Usage percentage rounded down and clamped to 0..100. */
    fun percent(used: Long, limit: Long): Int =
        if (limit > 0) ((used.toDouble() / limit.toDouble()) * 100).toInt().coerceIn(0, 100) else 0

    /** Parse an ISO-8601 timestamp (`Z`, offsets, optional fractional seconds) to epoch ms. */
    fun parseIso(value: String?): Long? {
        if (value == null) return null
        val s = value.trim()
        if (s.isEmpty()) return null
        // SDF can't take fractional seconds of arbitrary width — strip the fraction.
        // `Z` becomes +00:00 so the XXX patterns accept it.
        val normalized = s.replace("Z", "+00:00")
            .replace(Regex("\\.(\\d+)(?=[+-]\\d\\d:?\\d\\d\$|$)"), "")
        // The first pattern that parses wins. The patterns without an offset are read as UTC.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ssXXX", "yyyy-MM-dd")) {
            // A new formatter is made on each try because SimpleDateFormat is not thread-safe.
            val fmt = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
            // The return inside the lambda exits parseIso on the first success.
            runCatching { return fmt.parse(normalized)!!.time }.getOrNull()
        }
        return null
    }

    /** epochSeconds → epoch ms; zero or negative gives null. */
    fun epochSecondsToMillis(seconds: Double?): Long? = seconds?.takeIf { it > 0 }?.let { (it * 1000).toLong() }

    fun dateTime(epochMs: Long?, locale: Locale = Locale.getDefault()): String =
        epochMs?.let { SimpleDateFormat("d MMM yyyy, HH:mm", locale).format(Date(it)) } ?: ""

    /** Relative "time ago" / "in …" text. */
    fun relative(epochMs: Long?, nowMs: Long = System.currentTimeMillis()): String {
        if (epochMs == null) return ""
        val diff = epochMs - nowMs
        val future = diff > 0
        val s = abs(diff) / 1000
        val m = s / 60
        val h = m / 60
        val d = h / 24
        fun plural(n: Long, unit: String) = "$n $unit${if (n == 1L) "" else "s"}"
        val span = when {
            // Under 60 s, there is no count.
            s < 60 -> return if (future) "in a moment" else "just now"
            m < 60 -> plural(m, "minute")
            h < 24 -> plural(h, "hour")
            // Exactly one day gives "tomorrow" or "yesterday" instead of "1 day".
            d == 1L -> return if (future) "tomorrow" else "yesterday"
            d < 30 -> plural(d, "day")
            // A month is counted as 30 days and a year as 365: 45 days gives "1 month", 400 days
            // gives "1 year".
            d < 365 -> plural(d / 30, "month")
            else -> plural(d / 365, "year")
        }
        return if (future) "in $span" else "$span ago"
    }

    /** "Jane Doe" -> "JD". */
    fun initials(name: String?): String {
        val n = name?.trim().orEmpty()
        if (n.isEmpty()) return "?"
        val parts = n.split(' ', '.', '_', '-', '@').filter { it.isNotEmpty() }
        // "jane.doe@x" gives "JD". With a single part, the first two characters of the trimmed
        // name are used, so "alice" gives "AL".
        return if (parts.size >= 2) (parts[0].take(1) + parts[1].take(1)).uppercase()
        else n.take(2).uppercase()
    }
}
