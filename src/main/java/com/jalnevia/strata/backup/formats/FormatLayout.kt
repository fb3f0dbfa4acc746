package com.jalnevia.strata.backup.formats

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalnevia.strata.backup.BackupEntry
import com.jalnevia.strata.backup.BackupSets
import com.jalnevia.strata.backup.DeviceInfo
import com.jalnevia.strata.backup.EntryError
import com.jalnevia.strata.backup.SetSummary
import com.jalnevia.strata.backup.SnapshotIds
import com.jalnevia.strata.backup.SnapshotStats
import com.jalnevia.strata.backup.SnapshotSummary
import com.jalnevia.strata.backup.str

/**
 * Shared path conventions for every non-`strata` backup format — pure string rules and
 * document shapes, with no I/O.
 *
 * Source sets are addressed as `folder:<name>` — [setLabel] turns that into a filesystem-safe
 * folder name; [memberName] maps an entry to `<set-label>/<source-path>`.
 */
object FormatLayout {
    /** The synthetic snapshot id of the current `mirror` state. */
    const val MIRROR_SNAPSHOT_ID = "mirror"

    /** The `mirror` state document. */
    const val MIRROR_DOC = "strata-mirror.json"

    /** Per-snapshot metadata document inside an archive. */
    const val SNAPSHOT_DOC = "strata-snapshot.json"

    /** Structural folder names of the destination. */
    val RESERVED = setOf("blocks", "devices", "snapshots", "locks")

    /** Suffix of an archive publication that is not finished; such names are not archives. */
    const val PARTIAL_SUFFIX = ".partial"

    /** Suffix of a staged `mirror` temp file. */
    const val MIRROR_TEMP_SUFFIX = ".strata-tmp"

    /**
     * Matches backslash, slash, colon, the characters * ? " < > |, and every control character
     * from 0x00 to 0x1f.
     */
    private val UNSAFE = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")

    private const val MAX_LENGTH = 64

    /**
     * A device or picked-directory name rendered as one filesystem-safe path segment: unsafe
     * characters (plus control bytes) become `_`, leading and trailing spaces and dots are trimmed,
     * and the result is capped at 64 code points. Empty falls back to "Device".
     */
    fun safeFolderName(name: String): String {
        // Trimming runs after replacement, so a name made only of dots and spaces ends up empty;
        // "..." becomes "Device", and "a/b" becomes "a_b".
        val cleaned = UNSAFE.replace(name, "_").trim(' ', '.')
        val base = cleaned.ifEmpty { "Device" }
        // The cap counts code points rather than chars, so a surrogate pair is never split at the
        // 64th position.
        return if (base.codePointCount(0, base.length) > MAX_LENGTH) {
            String(base.codePoints().limit(MAX_LENGTH.toLong()).toArray(), 0, MAX_LENGTH)
        } else {
            base
        }
    }

    /** The folder name of one source set: a folder set's safe name, otherwise the set's label. */
    fun setLabel(set: String): String =
        if (BackupSets.isFolder(set)) safeFolderName(set.removePrefix("folder:")) else BackupSets.label(set)

    /** The archive / mirror member path of one entry: `<set-label>/<source-path>`. */
    fun memberName(
        set: String,
        path: String,
    ): String = "${setLabel(set)}/$path"

    /** The archive file name a [snapshotId] is published under: `<snapshot_id>.<ext>`. */
    fun archiveName(
        snapshotId: String,
        format: String,
    ): String = "$snapshotId.${BackupFormats.extension(format)}"

    /**
     * The archive format of a publication name, or null when [name] is not one:
     * `"<id>.partial"` → null, `"<id>.zip"` → zip, `"<id>.tar.gz"` → tar.gz, anything else → null.
     */
    fun archiveFormatOf(name: String): String? =
        when {
            // The partial check must come first: "x.zip.partial" is not an archive even though
            // ".zip" appears inside it.
            name.endsWith(PARTIAL_SUFFIX) -> null
            name.endsWith(".${BackupFormats.extension(BackupFormats.TAR_GZ)}") -> BackupFormats.TAR_GZ
            name.endsWith(".${BackupFormats.extension(BackupFormats.ZIP)}") -> BackupFormats.ZIP
            else -> null
        }

    /**
     * Gives the id without its archive extension, or null when the name is not an archive or the
     * id would be empty: "abc.tar.gz" gives "abc", and ".zip" gives null.
     */
    fun snapshotIdOf(name: String): String? {
        val format = archiveFormatOf(name) ?: return null
        return name.removeSuffix(".${BackupFormats.extension(format)}").takeIf { it.isNotEmpty() }
    }

    /** The entry shape with the `blocks` field stripped. */
    fun entryJson(entry: BackupEntry): JsonObject {
        val json = entry.toJson()
        // Only "blocks" is removed; every other field of the entry's JSON is kept.
        json.remove("blocks")
        return json
    }

    /**
     * The per-snapshot metadata document (`strata-snapshot.json`), with entries in the
     * [entryJson] shape.
     */
    fun snapshotDocument(
        format: String,
        snapshotId: String,
        device: DeviceInfo,
        startedAt: Long,
        finishedAt: Long,
        status: String,
        trigger: String,
        sets: List<SetSummary>,
        entries: List<BackupEntry>,
        errors: List<EntryError>,
        stats: SnapshotStats,
    ): JsonObject =
        JsonObject().apply {
            addProperty("format", format)
            addProperty("version", 1)
            addProperty("snapshot_id", snapshotId)
            add("device", device.toDocumentJson())
            addProperty("started_at", SnapshotIds.iso(startedAt))
            addProperty("finished_at", SnapshotIds.iso(finishedAt))
            addProperty("status", status)
            addProperty("trigger", trigger)
            add("sets", JsonArray().apply { sets.forEach { add(it.toJson()) } })
            add("entries", JsonArray().apply { entries.forEach { add(entryJson(it)) } })
            add("errors", JsonArray().apply { errors.forEach { add(it.toJson()) } })
            add("stats", stats.toJson())
        }

    /**
     * The `mirror` state document (`strata-mirror.json`): the current tree with set, path, size,
     * mtime and sha256 per entry.
     */
    fun mirrorDocument(
        device: DeviceInfo,
        updatedAt: Long,
        status: String,
        entries: Collection<BackupEntry>,
    ): JsonObject =
        JsonObject().apply {
            addProperty("format", BackupFormats.MIRROR)
            addProperty("version", 1)
            add("device", device.toDocumentJson())
            addProperty("updated_at", SnapshotIds.iso(updatedAt))
            addProperty("status", status)
            add(
                "entries",
                JsonArray().apply {
                    entries.forEach { entry ->
                        add(
                            JsonObject().apply {
                                addProperty("set", entry.set)
                                addProperty("path", entry.path)
                                addProperty("size", entry.size)
                                addProperty("mtime", entry.mtime)
                                addProperty("sha256", entry.sha256)
                            },
                        )
                    }
                },
            )
        }

    /** The entries of an archive document; lenient per row (corrupt rows skip). */
    fun entries(doc: JsonObject): List<BackupEntry> =
        doc.getAsJsonArray("entries")?.mapNotNull { runCatching { BackupEntry.fromJson(it.asJsonObject) }.getOrNull() }
            ?: emptyList()

    /**
     * The device block of a document: normally an object; a bare string is accepted and produces
     * a minimal [DeviceInfo] with an empty id and that string as its name.
     */
    fun device(doc: JsonObject): DeviceInfo? {
        // A document with no device key has no device, so this returns null.
        val element = doc.get("device") ?: return null
        return when {
            element.isJsonObject -> DeviceInfo.fromJson(element.asJsonObject)
            // A bare-string device has no id, so the id is left empty.
            element.isJsonPrimitive -> DeviceInfo("", element.asString)
            else -> null
        }
    }

    /** Per-set file/byte totals: all set names present in [sets] (zeros until counted), merged
     * with the counts observed in [entries]. */
    fun setTotals(
        sets: List<String>,
        entries: List<BackupEntry>,
    ): List<SetSummary> {
        val totals = LinkedHashMap<String, LongArray>()
        // Listed sets are seeded first, so they keep their order and appear even with no entries.
        // Sets seen only in entries are appended in first-seen order. Slot 0 counts files and slot
        // 1 sums bytes: sets ["a"] with entries b(10), a(5), b(3) give a 1/5 and b 2/13.
        sets.forEach { totals[it] = LongArray(2) }
        entries.forEach {
            val acc = totals.getOrPut(it.set) { LongArray(2) }
            acc[0]++
            acc[1] += it.size
        }
        return totals.map { (name, acc) -> SetSummary(name, acc[0], acc[1]) }
    }

    /** Summarizes an archive document without reading any member file; lenient defaults for
     * fields the document omits. */
    fun archiveSummary(
        doc: JsonObject,
        deviceId: String,
        fallbackId: String,
    ): SnapshotSummary {
        val entries = entries(doc)
        // A present "sets" array is taken as-is, even when every row is corrupt and the list ends
        // up empty. Only a missing array derives totals from the entries.
        val sets =
            doc.getAsJsonArray("sets")
                ?.mapNotNull { runCatching { SetSummary.fromJson(it.asJsonObject) }.getOrNull() }
                ?: setTotals(emptyList(), entries)
        // The file count and byte total always come from the readable entries, never from the
        // stored sets or stats.
        return SnapshotSummary(
            snapshotId = doc.str("snapshot_id") ?: fallbackId,
            deviceId = deviceId,
            status = doc.str("status") ?: "complete",
            trigger = doc.str("trigger") ?: "manual",
            startedAt = doc.str("started_at") ?: "",
            finishedAt = doc.str("finished_at"),
            files = entries.size.toLong(),
            bytes = entries.sumOf { it.size },
            sets = sets,
        )
    }

    /** The current `mirror` state recast as a scheduled snapshot summary. */
    fun mirrorSummary(
        doc: JsonObject,
        deviceId: String,
    ): SnapshotSummary {
        val entries = entries(doc)
        // A missing timestamp becomes "", and that one value fills both the start and the finish.
        val updatedAt = doc.str("updated_at") ?: ""
        // The id is always "mirror" and the trigger is always "scheduled", whatever the document
        // holds.
        return SnapshotSummary(
            snapshotId = FormatLayout.MIRROR_SNAPSHOT_ID,
            deviceId = deviceId,
            status = doc.str("status") ?: "complete",
            trigger = "scheduled",
            startedAt = updatedAt,
            finishedAt = updatedAt,
            files = entries.size.toLong(),
            bytes = entries.sumOf { it.size },
            sets = setTotals(emptyList(), entries),
        )
    }
}
