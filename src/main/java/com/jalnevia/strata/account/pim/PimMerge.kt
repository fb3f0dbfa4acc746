package com.jalnevia.strata.account.pim

/**
 * Three-way merge for PIM items. `base` is the stored baseline from the last
 * successful sync (absent ⇒ first sync); `local` is this device's current version;
 * `server` is the freshly-pulled version. Returns the merged item plus a `conflict`
 * flag for scalars changed divergently on both sides (the server value wins).
 *
 * List fields (phones/emails/addresses/urls) are merged by [union]: entries added on
 * either side are kept, entries removed on one side since base are dropped.
 */
object PimMerge {

    fun contact(base: PimContact?, local: PimContact, server: PimContact): MergeOutcome<PimContact> {
        var conflict = false
        // Each call may set the shared `conflict` flag, and it is never reset. So one divergent
        // field flags the whole item.
        fun <V> scalar(pick: (PimContact) -> V): V {
            val s = pick(server)
            val l = pick(local)
            return if (base == null) {
                when {
                    // On first sync an empty string counts as absent, like null. Event scalars
                    // treat only null as absent.
                    s == null || s == "" -> l
                    l == null || l == "" || l == s -> s
                    else -> { conflict = true; s }
                }
            } else {
                val b = pick(base)
                val localChanged = l != b
                val serverChanged = s != b
                when {
                    localChanged && !serverChanged -> l
                    // Both sides changing to the same value is not a conflict.
                    localChanged && serverChanged -> if (l == s) s else { conflict = true; s }
                    else -> s
                }
            }
        }
        // Fields not listed here always come from the server version.
        val merged = server.copy(
            formattedName = scalar { it.formattedName },
            familyName = scalar { it.familyName },
            givenName = scalar { it.givenName },
            middleName = scalar { it.middleName },
            prefix = scalar { it.prefix },
            suffix = scalar { it.suffix },
            organization = scalar { it.organization },
            department = scalar { it.department },
            title = scalar { it.title },
            note = scalar { it.note },
            birthday = scalar { it.birthday },
            phones = union(base?.phones, local.phones, server.phones) { PimKeys.phone(it.value) },
            emails = union(base?.emails, local.emails, server.emails) { PimKeys.email(it.value) },
            addresses = union(base?.addresses, local.addresses, server.addresses) { PimKeys.address(it) },
            urls = union(base?.urls, local.urls, server.urls) { PimKeys.url(it) },
        )
        return MergeOutcome(merged, conflict)
    }

    fun event(base: PimEvent?, local: PimEvent, server: PimEvent): MergeOutcome<PimEvent> {
        var conflict = false
        fun <V> scalar(pick: (PimEvent) -> V): V {
            val s = pick(server)
            val l = pick(local)
            return if (base == null) {
                when {
                    // Only null counts as absent here, so an empty string on the server still wins
                    // over local.
                    s == null -> l
                    l == null || l == s -> s
                    else -> { conflict = true; s }
                }
            } else {
                val b = pick(base)
                val localChanged = l != b
                val serverChanged = s != b
                when {
                    localChanged && !serverChanged -> l
                    localChanged && serverChanged -> if (l == s) s else { conflict = true; s }
                    else -> s
                }
            }
        }
        // Timing is one logical group — take it wholesale from whichever side won
        // `timing`, so start/end/duration/allDay/zone never mix across versions.
        val timing = scalar { Timing(it.startMs, it.endMs, it.duration, it.allDay, it.timeZone) }
        val merged = server.copy(
            title = scalar { it.title },
            description = scalar { it.description },
            location = scalar { it.location },
            startMs = timing.startMs, endMs = timing.endMs, duration = timing.duration,
            allDay = timing.allDay, timeZone = timing.timeZone,
            rrule = scalar { it.rrule },
            rdate = scalar { it.rdate },
            exdate = scalar { it.exdate },
        )
        return MergeOutcome(merged, conflict)
    }

    /**
     * Data-class equality compares all five fields, so a change to any one marks the whole timing
     * group as changed.
     */
    private data class Timing(val startMs: Long, val endMs: Long?, val duration: String?, val allDay: Boolean, val timeZone: String?)

    /** Ordered set-union keyed by [key]: server entries come first unless local removed
     *  them since base, then local entries that are new since base. */
    fun <V> union(base: List<V>?, local: List<V>, server: List<V>, key: (V) -> String): List<V> {
        /**
         * A null base means first sync, so nothing counts as removed locally and every local entry
         * is treated as new. For example, base {a,b}, local {a,c} and server {b,d} give [d, c].
         */
        val baseKeys = base?.map(key)?.toSet()
        val localKeys = local.map(key).toSet()
        val removedLocally = if (baseKeys == null) emptySet() else (baseKeys - localKeys)
        val out = ArrayList<V>()
        val seen = HashSet<String>()
        for (v in server) {
            val k = key(v)
            if (k in removedLocally) continue
            // `seen` dedups by key, so when both sides hold the same key, the server's entry is
            // the one kept.
            if (seen.add(k)) out.add(v)
        }
        for (v in local) {
            val k = key(v)
            // Any key present at base is skipped here. If the server kept it, it was already added
            // above; if the server removed it, it stays removed.
            if (k in (baseKeys ?: emptySet())) continue   // known at base: server still has it or removed it
            if (seen.add(k)) out.add(v)
        }
        return out
    }

    /** Copy of [local] under [newUid] with a "(conflict)" marker in its name; the
     *  trailing list field starts empty. */
    fun contactConflictCopy(local: PimContact, newUid: String) = local.copy(
        newUid, "${local.formattedName} (conflict)", local.familyName,
        local.givenName?.let { "$it (conflict)" }, local.middleName, local.prefix, local.suffix,
        local.phones, local.emails, local.addresses, local.organization, local.department,
        local.title, local.note, local.birthday, local.urls, emptyList(),
    )

    /** Copy of [local] under [newUid] with a "(conflict)" marker in its title; the two
     *  trailing list fields start empty. */
    fun eventConflictCopy(local: PimEvent, newUid: String) = local.copy(
        newUid, "${local.title ?: ""} (conflict)".trim(), local.description, local.location,
        local.startMs, local.endMs, local.duration, local.allDay, local.timeZone,
        local.rrule, local.rdate, local.exdate, emptyList(), emptyList(),
    )
}
