package com.jalnevia.strata.ui.photos

import com.jalnevia.strata.data.TimelineItem
import com.jalnevia.strata.data.TimelineMonth
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToLong

/**
 * Pure helpers that turn the flat, newest-first [items] into month-grouped [TimelineRow]s
 * for the timeline list, plus the merge/paging math and formatters.
 */
object PhotoTimeline {

    /** Sentinel for items with no capture date — they group under a trailing "Undated" section. */
    const val UNDATED = "undated"

    /** Lazy-prefetch trigger: the next page is requested once the last visible row is within this many rows of the end. */
    const val LOAD_AHEAD = 40

    /** True when more rows exist, none are loading, and the last visible row is within [ahead] rows of the end. */
    fun shouldLoadMore(lastVisible: Int, rowCount: Int, loading: Boolean, hasMore: Boolean, ahead: Int = LOAD_AHEAD): Boolean =
        hasMore && !loading && lastVisible >= 0 && lastVisible >= rowCount - 1 - ahead

    /** `YYYY-MM` bucket for a capture time (ms), in UTC; null or non-positive → [UNDATED]. */
    fun monthKey(takenAtMs: Long?): String {
        if (takenAtMs == null || takenAtMs <= 0L) return UNDATED
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US)
        c.timeInMillis = takenAtMs
        return String.format(Locale.US, "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
    }

    /** `2026-06` → "June 2026" in [locale], with a lowercase first letter title-cased. Unparsable
     *  keys fall back to [undated]. */
    fun monthLabel(month: String, locale: Locale, undated: String): String {
        // The UNDATED key and any malformed key fail this anchored match and get the undated
        // label.
        val m = Regex("""^(\d{4})-(\d{2})$""").find(month) ?: return undated
        val year = m.groupValues[1].toInt()
        val mon = m.groupValues[2].toInt() - 1
        // Rejects month "00" or "13".
        if (mon !in 0..11) return undated
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), locale)
        // Clears the current time fields so the date is exactly midnight on the 1st.
        c.clear()
        c.set(year, mon, 1)
        val fmt = SimpleDateFormat("LLLL yyyy", locale)
        // The calendar is built in UTC, so the formatter must use UTC too or the 1st at midnight
        // could print as the previous month.
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        val s = fmt.format(c.time)
        // Only the first character is title-cased, for locales whose standalone month names are
        // lowercase.
        return if (s.isEmpty()) s else (if (s[0].isLowerCase()) s[0].titlecase(locale) else s[0].toString()) + s.substring(1)
    }

    /** Group [items] (already newest-first) into month header + photo rows in item order.
     *  The undated bucket is placed last. [months] supplies each month's advertised total (for the
     *  header count); an unknown month, or a total below the loaded count, falls back to the loaded count. */
    fun rows(items: List<TimelineItem>, months: List<TimelineMonth>, locale: Locale, undated: String): List<TimelineRow> {
        val totalsByMonth = HashMap<String, Int>((months.size / 0.75f).toInt() + 1).apply {
            for (t in months) this[t.month] = t.count
        }
        val byMonth = LinkedHashMap<String, MutableList<TimelineItem>>()
        val undatedItems = ArrayList<TimelineItem>()
        for (it in items) {
            val key = monthKey(it.takenAtMs)
            if (key == UNDATED) undatedItems.add(it) else byMonth.getOrPut(key) { ArrayList() }.add(it)
        }
        // Inserted after every dated month so the undated bucket is iterated last; monthKey never
        // returns UNDATED as a dated key, so this is always a fresh entry.
        if (undatedItems.isNotEmpty()) byMonth[UNDATED] = undatedItems.toMutableList()

        // One pass: header + its photos, sized once up front (items + months).
        val rows = ArrayList<TimelineRow>(items.size + byMonth.size)
        for ((key, list) in byMonth) {
            // Use the advertised total only when it is at least the loaded count, so a stale total
            // never shows fewer than the rows below it; advertised 3 with 5 loaded shows 5.
            rows.add(TimelineRow.Header(key, monthLabel(key, locale, undated), totalsByMonth[key]?.takeIf { it >= list.size } ?: list.size))
            for (item in list) rows.add(TimelineRow.Photo(item, key))
        }
        return rows
    }

    /** Append cursor-paged [page] items to [existing], dropping any id already present.
     *  Preserves order; new ids in first-seen order. */
    fun merge(existing: List<TimelineItem>, page: List<TimelineItem>): List<TimelineItem> {
        val seen = HashSet<String>(existing.size)
        for (it in existing) seen.add(it.id)
        val appended = ArrayList<TimelineItem>(page.size)
        // A duplicate id inside the page itself is also dropped, because add returns false for an
        // id already in the set.
        for (it in page) if (seen.add(it.id)) appended.add(it)
        return existing + appended
    }

    /** Month totals from a cursor-paged [page] merged over [existing], keyed by month
     *  (the page's count wins). */
    fun mergeMonths(existing: List<TimelineMonth>, page: List<TimelineMonth>): List<TimelineMonth> {
        val byMonth = LinkedHashMap<String, Int>()
        for (m in existing) byMonth[m.month] = m.count
        // Overwriting an existing key keeps its original position in the map, so only months new
        // to this page are appended at the end.
        for (m in page) byMonth[m.month] = m.count
        val out = ArrayList<TimelineMonth>(byMonth.size)
        for ((month, count) in byMonth) out.add(TimelineMonth(month, count))
        return out
    }

    /** Timeline position for a scrubber [fraction] (0..1) across [rowCount] rows,
     *  clamped to valid indices. */
    fun positionForFraction(fraction: Float, rowCount: Int): Int =
        if (rowCount <= 0) 0 else (fraction.coerceIn(0f, 1f) * (rowCount - 1)).toInt().coerceIn(0, rowCount - 1)

    /** Scroll fraction (0..1) for a scroll box ([range]/[extent]/[offset]) — the inverse of
     *  [positionForFraction]. */
    fun fractionForScroll(offset: Int, range: Int, extent: Int): Float {
        val max = range - extent
        // Content that fits within the viewport has no scroll range, so it reports 0.
        return if (max <= 0) 0f else (offset.toFloat() / max).coerceIn(0f, 1f)
    }

    /** The "June 2026" month label to pin at timeline [position]: the nearest preceding (or
     *  current) month header. Null when the timeline is empty or no header precedes it. */
    fun labelAt(rows: List<TimelineRow>, position: Int): String? {
        if (rows.isEmpty()) return null
        // An out-of-range position searches from the nearest valid row.
        for (i in position.coerceIn(0, rows.lastIndex) downTo 0) {
            val row = rows[i]
            if (row is TimelineRow.Header) return row.label
        }
        return null
    }

    /** `2:34` / `1:02:05` length badge from a duration in seconds; null if absent/unknown. */
    fun durationLabel(seconds: Double?): String? {
        if (seconds == null || seconds <= 0.0) return null
        // Keeps sub-second clips from showing 0:00; 0.3 rounds to 0 and shows 0:01. For example,
        // 3725 gives 1:02:05.
        val total = seconds.roundToLong().coerceAtLeast(1L)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }

    /** Grid column count for the available width — ~110dp photo cells, clamped to 3..8. */
    fun spanCount(widthDp: Int): Int = (widthDp / 110).coerceIn(3, 8)
}
