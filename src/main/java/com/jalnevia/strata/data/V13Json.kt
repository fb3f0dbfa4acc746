package com.jalnevia.strata.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.jalnevia.strata.backup.SnapshotIds
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Tolerant readers/parsers for the **v13 endpoints** (Timeline, events, poll, resolve,
 * jobs and changes).
 *
 * Wire values are read nullable-everything, so a missing or mistyped JSON key → null.
 * Timestamp fields may be Unix seconds, Unix milliseconds or ISO-8601; everything is
 * converted to **epoch milliseconds** here, and **[cursor] is opaque** — never a wire
 * number. Unknown shapes parse to null/empty rather than throw.
 */
object V13Json {

    /**
     * Explicit JSON null, objects and arrays all read as null here, so the asString and asLong
     * calls below only ever see primitives.
     */
    private fun prim(o: JsonObject?, name: String): JsonElement? =
        o?.get(name)?.takeIf { it.isJsonPrimitive }

    fun str(o: JsonObject?, name: String): String? = prim(o, name)?.asString

    fun long_(o: JsonObject?, name: String): Long? {
        val p = prim(o, name) ?: return null
        // A JSON number is read as a long; a numeric JSON string is trimmed and
        // parsed exactly.
        if (p.asJsonPrimitive.isNumber) {
            // The inner return leaves the function with the long. If the conversion throws,
            // control falls through to the string check, which yields null for a JSON number.
            runCatching { return p.asLong }.getOrNull()?.let { return it }
        }
        return p.takeIf { it.asJsonPrimitive.isString }?.asString?.trim()?.toLongOrNull()
    }

    fun double_(o: JsonObject?, name: String): Double? =
        prim(o, name)?.takeIf { it.asJsonPrimitive.isNumber }?.let { runCatching { it.asDouble }.getOrNull() }

    fun bool(o: JsonObject?, name: String): Boolean? =
        prim(o, name)?.takeIf { it.asJsonPrimitive.isBoolean }?.asBoolean

    fun obj(o: JsonObject?, name: String): JsonObject? =
        o?.get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    fun array(o: JsonObject?, name: String): JsonArray? =
        o?.get(name)?.takeIf { it.isJsonArray }?.asJsonArray

    /** An opaque cursor, always returned as a string. A JSON number is rendered as
     *  its integer text; an empty string reads as null. */
    fun cursor(o: JsonObject?, name: String): String? {
        val p = prim(o, name) ?: return null
        return when {
            // A numeric cursor is rendered through asLong, so 42 becomes "42". If that conversion
            // fails, the raw number text is kept. Only a string cursor can read as null for being
            // empty.
            p.asJsonPrimitive.isNumber -> runCatching { p.asLong.toString() }.getOrNull() ?: p.asString
            else -> p.asString?.takeIf { it.isNotEmpty() }
        }
    }

    private const val MS_THRESHOLD = 1e11

    /** Normalize a Timeline/events timestamp — unix seconds (<1e11), unix
     *  milliseconds (≥1e11), or an ISO-8601 string — to epoch milliseconds. Null when
     *  it can't be read or isn't positive. */
    fun timeMs(el: JsonElement?): Long? {
        if (el == null || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        if (p.isNumber) {
            val n = runCatching { p.asDouble }.getOrNull() ?: return null
            // Zero, negative and NaN-free non-positive values all read as null, so an epoch-0
            // timestamp is never produced.
            if (n <= 0) return null
            // Below the threshold the value is taken as seconds and scaled. For example,
            // 1700000000 becomes 1700000000000 ms, while 1700000000000 is already milliseconds and
            // is kept. A fractional part is truncated after scaling.
            return (if (n < MS_THRESHOLD) n * 1000.0 else n).toLong()
        }
        // A numeric string goes back through the number branch, so the same seconds/milliseconds
        // threshold applies to "1700000000" and 1700000000.
        val s = p.asString.trim()
        // A numeric string is an epoch value — never mistake it for ISO.
        s.toDoubleOrNull()?.let { return timeMs(JsonPrimitive(it)) }
        // Then ISO-8601: try the machine parser, then precise offset-carrying formats.
        SnapshotIds.parseIso(s)?.let { return it }
        return parseIsoWithOffset(s)
    }

    /** Parse an offset/local ISO-8601 string (local times are taken as UTC). Returns
     *  epoch ms, or null when unreadable. */
    private fun parseIsoWithOffset(s: String): Long? {
        // Patterns are tried in order, and the first that parses wins. Patterns without an offset
        // are read as UTC through the formatter's time zone.
        for (p in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                         "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")) {
            // A new formatter is built on each attempt because SimpleDateFormat holds mutable
            // state. Locale.US keeps digit and calendar parsing independent of the device locale,
            // and non-lenient mode rejects out-of-range fields instead of rolling them over.
            val f = SimpleDateFormat(p, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
            }
            val d = runCatching { f.parse(s) }.getOrNull() ?: continue
            return d.time
        }
        return null
    }

    // ---- Timeline ---------------------------------------------------------------------

    fun timelineItem(o: JsonObject): TimelineItem? {
        // Rows whose id is missing or an empty string are dropped by the callers' mapNotNull.
        val id = cursor(o, "id") ?: return null
        // Each row carries its device attribution — either plain id strings or
        // objects; parse defensively in either shape.
        val devices = o.get("devices")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { d ->
            if (d.isJsonPrimitive) d.asString?.takeIf { it.isNotBlank() }?.let { TimelineDevice(it, null) }
            else if (d.isJsonObject) d.asJsonObject.let { dj ->
                (str(dj, "device_id") ?: str(dj, "id"))?.let { TimelineDevice(it, str(dj, "device_name") ?: str(dj, "name")) }
            } else null
        }.orEmpty()
        val thumb = o.get("thumb")
        return TimelineItem(
            id = id,
            takenAtMs = timeMs(o.get("taken_at")),
            mime = str(o, "mime"),
            size = long_(o, "size") ?: 0L,
            width = long_(o, "width")?.toInt()?.takeIf { it > 0 },
            height = long_(o, "height")?.toInt()?.takeIf { it > 0 },
            durationS = double_(o, "duration_s")?.takeIf { it > 0 },
            favorite = bool(o, "favorite") ?: (long_(o, "favorite")?.let { it != 0L } ?: false),
            devices = devices,
            hasThumb = when {
                // Absent or null means no thumbnail, and an empty array means none. Any other
                // present value, including a string, number or object, counts as available.
                thumb == null || thumb.isJsonNull -> false
                thumb.isJsonPrimitive && thumb.asJsonPrimitive.isBoolean -> thumb.asBoolean
                thumb.isJsonArray -> thumb.asJsonArray.size() > 0
                else -> true
            },
            set = str(o, "set"),
            path = str(o, "path"),
        )
    }

    fun timeline(o: JsonObject): TimelinePage = TimelinePage(
        items = array(o, "items")?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let(::timelineItem) }.orEmpty(),
        months = array(o, "months")?.mapNotNull { m ->
            val mj = m.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return@mapNotNull null
            // Months without a non-blank name are dropped, and a missing count reads as 0.
            TimelineMonth(str(mj, "month")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null, (long_(mj, "count") ?: 0).toInt())
        }.orEmpty(),
        nextCursor = cursor(o, "next_cursor"),
    )

    fun photoItem(o: JsonObject): PhotoItemDetail = PhotoItemDetail(
        item = obj(o, "item")?.let(::timelineItem),
        sources = array(o, "sources")?.mapNotNull { s ->
            val sj = s.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return@mapNotNull null
            PhotoSource(
                deviceId = str(sj, "device_id").orEmpty(),
                snapshotId = str(sj, "snapshot_id") ?: return@mapNotNull null,
                set = str(sj, "set").orEmpty(),
                path = str(sj, "path") ?: return@mapNotNull null,
            )
        }.orEmpty(),
    )

    // ---- Events -----------------------------------------------------------------------

    fun accountEvent(o: JsonObject): AccountEvent? {
        val id = cursor(o, "event_id") ?: return null
        val dev = obj(o, "device")
        // State defaults to "open". The sample keeps only primitive entries and at most the first
        // 10.
        return AccountEvent(
            eventId = id,
            kind = str(o, "kind").orEmpty(),
            createdAtMs = timeMs(o.get("created_at")),
            state = str(o, "state") ?: "open",
            count = long_(o, "count") ?: 0,
            sample = array(o, "sample")?.mapNotNull { if (it.isJsonPrimitive) it.asString else null }?.take(10).orEmpty(),
            deviceId = str(dev, "device_id"),
            deviceName = str(dev, "device_name"),
            clientId = str(dev, "client_id"),
            data = obj(o, "data"),
        )
    }

    fun events(o: JsonObject): EventsPage = EventsPage(
        events = array(o, "events")?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let(::accountEvent) }.orEmpty(),
        eventCursor = cursor(o, "event_cursor"),
    )

    // ---- Poll -------------------------------------------------------------------------

    fun poll(o: JsonObject): PollAnswer = PollAnswer(
        driveCursor = long_(obj(o, "drive"), "cursor"),
        driveChanged = bool(obj(o, "drive"), "changed") ?: false,
        events = array(o, "events")?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let(::accountEvent) }.orEmpty(),
        eventCursor = cursor(o, "event_cursor"),
        backups = array(o, "backups")?.mapNotNull { b ->
            val bj = b.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return@mapNotNull null
            // finished_at stays as raw text here and is not normalized to epoch milliseconds.
            FinishedBackup(str(bj, "device_id").orEmpty(), str(bj, "snapshot_id") ?: return@mapNotNull null,
                str(bj, "status").orEmpty(), str(bj, "finished_at"))
        }.orEmpty(),
        pimToken = str(obj(o, "pim"), "token"),
        pimChanged = bool(obj(o, "pim"), "changed") ?: false,
    )

    // ---- Resolve ----------------------------------------------------------------------

    fun resolve(o: JsonObject): ResolveResult = ResolveResult(
        state = str(o, "state"),
        restored = long_(o, "restored") ?: 0,
        conflicts = array(o, "conflicts")?.mapNotNull { c -> when {
            c.isJsonPrimitive -> c.asString
            // Object conflicts report path, falling back to wanted. Objects with neither are
            // dropped.
            c.isJsonObject -> str(c.asJsonObject, "path") ?: str(c.asJsonObject, "wanted")
            else -> null
        } }.orEmpty(),
    )

    // ---- Jobs -------------------------------------------------------------------------

    /** Parse one server job. A job without a `job_id` is dropped (null); the optional
     *  `error` object supplies the error code and message. */
    fun job(o: JsonObject): ServerJob? {
        val id = cursor(o, "job_id") ?: return null
        val err = obj(o, "error")
        // Timestamps stay as raw strings, and state defaults to "queued".
        return ServerJob(
            id,
            str(o, "kind").orEmpty(),
            str(o, "state") ?: "queued",
            long_(o, "done") ?: 0L,
            long_(o, "total") ?: 0L,
            str(o, "created_at"),
            str(o, "updated_at"),
            str(o, "finished_at"),
            obj(o, "result"),
            str(err, "code"),
            str(err, "message"),
        )
    }

    // ---- Sync Changes -----------------------------------------------------------------

    /** Parse one change row. A row without a numeric `id` or a `path` is dropped
     *  (null). Unknown `action` strings parse verbatim. */
    fun changeRow(o: JsonObject): ChangeRow? {
        // Here the id and page cursor are numeric Longs, unlike the opaque string cursors above. A
        // numeric string id is also accepted.
        val id = long_(o, "id") ?: return null
        val path = str(o, "path") ?: return null
        // The timestamp keeps the primitive's text verbatim instead of going through timeMs.
        return ChangeRow(
            id = id,
            action = str(o, "action").orEmpty(),
            path = path,
            oldPath = str(o, "old_path")?.takeIf { it.isNotEmpty() },
            fileId = str(o, "file_id")?.takeIf { it.isNotEmpty() },
            isDir = bool(o, "is_dir"),
            timestampRaw = prim(o, "timestamp")?.asString,
        )
    }

    /** Parse the `{cursor, changes, more}` page; `cursor` is null when absent. */
    fun changes(o: JsonObject): ChangesPage = ChangesPage(
        cursor = long_(o, "cursor"),
        rows = array(o, "changes")?.mapNotNull { c ->
            c.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let(::changeRow)
        }.orEmpty(),
        more = bool(o, "more") ?: false,
    )
}
