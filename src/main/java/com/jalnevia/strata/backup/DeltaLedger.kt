package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Tracks what a destination is known to hold, so an incremental run only sends the delta.
 *
 * Two facts are (re)established by every run:
 *
 * - [State.baseSnapshotId]: the snapshot the destination reflects as a whole and can apply the delta
 *   against. A complete run advances it to the new snapshot, or clears it.
 * - [State.unconfirmed]: file ids accepted during a run that did not complete. They are kept until a
 *   complete run removes them.
 */
class DeltaLedger(private val file: File) {

    data class State(val baseSnapshotId: String?, val unconfirmed: Set<String>)

    @Synchronized
    fun load(): State {
        /**
         * A missing, unreadable or non-object file yields an empty state with no base.
         */
        val obj = runCatching { JsonParser.parseString(file.readText()).asJsonObject }
            .getOrNull()
            ?: return State(baseSnapshotId = null, unconfirmed = emptySet())
        /**
         * Non-primitive entries are dropped; a missing array gives an empty set.
         */
        val unconfirmed = obj.getAsJsonArray("unconfirmed")
            ?.mapNotNull { it.takeIf { p -> p.isJsonPrimitive }?.asString }
            ?.toHashSet()
            ?: HashSet()
        return State(baseSnapshotId = obj.str("base_snapshot_id"), unconfirmed = unconfirmed)
    }

    /**
     * Persist the effect of a finished run.
     *
     * - Incomplete: the ids accepted this run join [State.unconfirmed]; the base and prior ids are preserved.
     * - Complete and everything sent: [snapshotId] becomes the new base with nothing unconfirmed.
     * - Complete against a known base: [snapshotId] becomes the new base and the accepted ids leave
     *   [State.unconfirmed].
     * - Complete against an unknown base: the ledger is reset.
     */
    @Synchronized
    fun recordRun(
        snapshotId: String,
        complete: Boolean,
        accepted: Set<String>,
        sentEverything: Boolean,
        baseWasKnown: Boolean,
    ) {
        // Reading and writing under one lock keeps this instance's concurrent runs from dropping
        // each other's ids.
        val current = load()
        // Order matters: the incomplete case is tested first, so an incomplete run never moves the
        // base, even when it sent everything.
        val next = when {
            !complete -> State(current.baseSnapshotId, current.unconfirmed + accepted)
            sentEverything -> State(snapshotId, emptySet())
            // Example: unconfirmed {a, b} minus accepted {b, c} leaves {a}.
            baseWasKnown -> State(snapshotId, current.unconfirmed - accepted)
            else -> State(null, emptySet())
        }

        val obj = JsonObject()
        next.baseSnapshotId?.let { obj.addProperty("base_snapshot_id", it) }
        val arr = JsonArray()
        // Sorting makes the same state always serialize to the same bytes.
        next.unconfirmed.sorted().forEach { arr.add(it) }
        obj.add("unconfirmed", arr)
        AtomicFiles.write(file, obj.toString().toByteArray())
    }

    @Synchronized
    fun clear() {
        file.delete()
    }

    companion object {
        /** One ledger file per destination inside [dir]. */
        fun forDestination(dir: File, destinationId: String): DeltaLedger =
            DeltaLedger(File(dir, BackupPaths.segment(destinationId) + ".json"))
    }
}
