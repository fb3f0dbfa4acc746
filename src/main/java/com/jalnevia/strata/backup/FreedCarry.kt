package com.jalnevia.strata.backup

import java.io.FileNotFoundException

/** Carries freed rows back into a [BackupSource]'s produced items. */
internal object FreedCarry {
    /**
     * Wraps [source] to re-inject every freed row of its set whose path is absent from
     * [source]'s produced items. Returns [source] unchanged when there are no such rows.
     */
    fun withFreed(source: BackupSource, freed: List<FreedItem>): BackupSource {
        // Only rows whose entry belongs to this source's set are carried.
        val mine = freed.filter { it.entry.set == source.set }
        if (mine.isEmpty()) return source // no freed rows for this set: the source is untouched
        return object : BackupSource {
            override val set = source.set
            override suspend fun items(): List<SourceItem> {
                // The produced items are fetched again on every call, so the carried rows always
                // reflect the source's current listing.
                val produced = source.items()
                // A freed row is carried only while no produced item has its path, so a locally
                // present file hides its freed row.
                val present = produced.mapTo(HashSet()) { it.path }
                // Several freed rows can share one path; only the first is carried.
                val toCarry = mine.filter { it.entry.path !in present }.distinctBy { it.entry.path }
                // Each carried item keeps the freed() entry as recovery, and its fileId "freed"
                // marks it as having no local file.
                val carried = toCarry.map { f ->
                    val e = f.entry.freed()
                    SourceItem(
                        set = set,
                        path = e.path,
                        size = e.size,
                        mtime = e.mtime,
                        fileId = "freed",
                        mime = e.mime,
                        attrs = e.attrs,
                        prebuilt = e,
                        open = {
                            // A freed item has no local bytes to open.
                            throw FileNotFoundException("${e.path} is on Strata only")
                        },
                    )
                }
                return produced + carried
            }
        }
    }
}
