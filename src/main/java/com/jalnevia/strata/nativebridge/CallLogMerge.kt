package com.jalnevia.strata.nativebridge

import com.google.gson.JsonParser
import com.jalnevia.strata.restore.ContactsMerge

object CallLogMerge {

    /** Call types accepted for insertion; others are counted as unsupported. */
    val SUPPORTED_TYPES = 1..7

    const val CHUNK = 200

    /**
     * Dedup identity — number · date **floored to whole seconds** · duration ·
     * type.
     */
    fun key(e: CallEntry): String {
        // When normalizing yields nothing, the trimmed lowercase raw text is used, so those
        // entries do not all share one empty number key.
        val num = ContactsMerge.normalizePhone(e.number).ifEmpty { e.number.trim().lowercase() }
        // Milliseconds are floored to seconds. A dateMs of 1234000 and one of 1234999 both give
        // 1234 and dedup as one call.
        return "$num|${e.dateMs / 1000}|${e.durationS}|${e.type}"
    }

    /** Parse the archive's reserved `calls` collection JSON → entries. */
    fun parse(callsJson: String): List<CallEntry> {
        // Malformed JSON, a non-object root, or missing or non-array items all give an empty list,
        // not an error.
        val root = runCatching { JsonParser.parseString(callsJson) }.getOrNull() ?: return emptyList()
        if (!root.isJsonObject) return emptyList()
        val items = root.asJsonObject["items"] ?: return emptyList()
        if (!items.isJsonArray) return emptyList()
        val out = mutableListOf<CallEntry>()
        for (el in items.asJsonArray) {
            val o = el.obj() ?: continue
            // Rows without a date are dropped. A missing type becomes 0, which plan then counts as
            // unsupported.
            val date = o.long("date") ?: continue
            out += CallEntry(
                number = o.text("number").orEmpty(),
                dateMs = date,
                durationS = o.long("duration_s") ?: 0,
                type = (o.long("type") ?: 0).toInt(),
                name = o.text("name")?.takeIf { it.isNotBlank() },
            )
        }
        return out
    }

    /**
     * Compute the insert list: archive order ascending by date, drop
     * unsupported types, drop anything whose key matches the current log
     * (including duplicates *within* the archive — the running key set grows
     * as we plan).
     */
    fun plan(archive: List<CallEntry>, existingKeys: Set<String>): CallLogPlan {
        val keys = existingKeys.toMutableSet()
        val inserts = mutableListOf<CallEntry>()
        var skipped = 0
        var unsupported = 0
        // The sort is stable, so among duplicates the earliest-dated entry is the one kept.
        for (e in archive.sortedBy { it.dateMs }) {
            if (e.type !in SUPPORTED_TYPES) { unsupported++; continue }
            // add returns false for keys from the current log and for keys added by earlier
            // archive rows.
            if (keys.add(key(e))) inserts += e else skipped++
        }
        return CallLogPlan(inserts, skipped, unsupported)
    }

    /** `CallLog.Calls` values for one row; null values are left out. */
    fun values(e: CallEntry): Map<String, Any> = buildMap {
        put("number", e.number)
        put("date", e.dateMs)
        put("duration", e.durationS)
        put("type", e.type)
        // Not new, and read.
        put("new", 0)
        put("is_read", 1)
        e.name?.let { put("name", it) }
    }
}
