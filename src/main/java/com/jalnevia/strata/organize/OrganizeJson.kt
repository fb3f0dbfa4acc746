/*
 * Converts raw Gson objects from the organize endpoints into typed models, filling defaults so
 * callers get non-null counts and strings. The top-level parsers (plan, run, runs, snapshot,
 * start) hand nested objects to op, summary, scriber and result. They return null only when a
 * required identifier or the ops array is absent or blank. Malformed nested entries are dropped
 * instead of failing the whole parse, and every count passes through int, which clamps it to the
 * Int range.
 */
package com.jalnevia.strata.organize

import com.google.gson.JsonObject
import com.jalnevia.strata.data.V13Json

object OrganizeJson {
    fun plan(o: JsonObject?): OrganizePlan? {
        if (o == null) return null
        // A missing ops array rejects the whole plan, but an empty array still gives a plan with
        // no ops.
        val arr = V13Json.array(o, "ops") ?: return null
        // Elements that are not objects, and ops that op rejects, are dropped silently.
        val ops = arr.mapNotNull { element -> if (element.isJsonObject) op(element.asJsonObject) else null }
        // distinctBy keeps the first op for each opId, so a repeated id collapses to one entry.
        return OrganizePlan(
            revision = int(o, "revision"),
            path = V13Json.str(o, "path") ?: "",
            recursive = V13Json.bool(o, "recursive") ?: false,
            files = int(o, "files"),
            notConsidered = int(o, "not_considered"),
            scriber = scriber(V13Json.obj(o, "scriber")),
            ops = ops.distinctBy { it.opId },
            summary = summary(V13Json.obj(o, "summary")),
        )
    }

    /**
     * A null object gives all-zero counts. undone is set only when an undo object is present, and
     * both skipped fields accept either a list or a number.
     */
    fun result(o: JsonObject?): OrganizeResult = OrganizeResult(
        applied = int(o, "applied"),
        moved = int(o, "moved"),
        trashed = int(o, "trashed"),
        renumbered = int(o, "renumbered"),
        skipped = count(o, "skipped"),
        foldersCreated = int(o, "folders_created"),
        undone = V13Json.obj(o, "undo")?.let { int(it, "undone") },
        undoSkipped = count(V13Json.obj(o, "undo"), "skipped"),
    )

    fun run(o: JsonObject?): OrganizeRun? {
        if (o == null) return null
        // Without a non-blank run_id the run is discarded, which is how runs skips bad entries.
        val runId = V13Json.str(o, "run_id")?.takeIf { it.isNotBlank() } ?: return null
        return OrganizeRun(
            runId = runId,
            state = V13Json.str(o, "state") ?: "failed",
            path = V13Json.str(o, "path") ?: "",
            createdAtMs = V13Json.timeMs(o.get("created_at")),
            appliedAtMs = V13Json.timeMs(o.get("applied_at")),
            undoUntilMs = V13Json.timeMs(o.get("undo_until")),
            canUndo = V13Json.bool(o, "can_undo") ?: false,
            summary = summary(V13Json.obj(o, "summary")),
            result = result(V13Json.obj(o, "result")),
        )
    }

    /**
     * A missing runs array yields an empty list rather than null.
     */
    fun runs(o: JsonObject): List<OrganizeRun> =
        V13Json.array(o, "runs")?.mapNotNull { element -> if (element.isJsonObject) run(element.asJsonObject) else null }
            .orEmpty()

    fun snapshot(o: JsonObject): OrganizeSnapshot? {
        // The snapshot needs a valid run, but plan and job may each be null on their own.
        val run = run(V13Json.obj(o, "run")) ?: return null
        return OrganizeSnapshot(
            run = run,
            plan = plan(V13Json.obj(o, "plan")),
            job = V13Json.obj(o, "job")?.let { V13Json.job(it) },
        )
    }

    fun start(o: JsonObject): OrganizeStart? {
        // Both run_id and job_id must be non-blank, or there is no start.
        val runId = V13Json.str(o, "run_id")?.takeIf { it.isNotBlank() } ?: return null
        val jobId = V13Json.str(o, "job_id")?.takeIf { it.isNotBlank() } ?: return null
        return OrganizeStart(runId, jobId, V13Json.obj(o, "job")?.let { V13Json.job(it) })
    }

    fun op(o: JsonObject): OrganizeOp? {
        val opId = V13Json.str(o, "op_id")?.takeIf { it.isNotBlank() } ?: return null
        val kind = V13Json.str(o, "kind") ?: return null
        val path = V13Json.str(o, "path")?.takeIf { it.isNotBlank() } ?: return null
        // Only move and trash are accepted, and a move also needs a non-blank target.
        if (kind !in setOf(OrganizeOp.KIND_MOVE, OrganizeOp.KIND_TRASH)) return null
        val to = V13Json.str(o, "to")
        if (kind == OrganizeOp.KIND_MOVE && to.isNullOrBlank()) return null
        // name falls back to the last path segment, so "a/b/c.txt" gives "c.txt"; newName does the
        // same with the target.
        val name = V13Json.str(o, "name") ?: path.substringAfterLast('/')
        val newName = V13Json.str(o, "new_name") ?: to?.substringAfterLast('/')
        // When moved or renamed are absent they are derived. For path "docs/a.txt" and to
        // "docs/old/a.txt", the parents "docs" and "docs/old" differ, so moved is true. The last
        // segment equals name, so renamed is false. A top-level file compares as an empty parent.
        // A trash op with no target is neither. selected defaults to true only for moves.
        return OrganizeOp(
            opId = opId,
            kind = kind,
            path = path,
            to = to,
            name = name,
            newName = newName,
            folder = V13Json.str(o, "folder"),
            newFolder = V13Json.bool(o, "new_folder") ?: false,
            moved = V13Json.bool(o, "moved") ?: (to != null && to.substringBeforeLast('/', "") != path.substringBeforeLast('/', "")),
            renamed = V13Json.bool(o, "renamed") ?: (to != null && to.substringAfterLast('/') != name),
            size = V13Json.long_(o, "size") ?: 0L,
            by = V13Json.str(o, "by") ?: OrganizeOp.BY_RULES,
            reason = V13Json.str(o, "reason") ?: "",
            duplicateOf = V13Json.str(o, "duplicate_of"),
            selected = V13Json.bool(o, "selected") ?: (kind == OrganizeOp.KIND_MOVE),
        )
    }

    /**
     * A null object gives ScriberProgress.NONE. A missing state reads as "skipped", and a blank
     * message becomes null.
     */
    fun scriber(o: JsonObject?): ScriberProgress = if (o == null) ScriberProgress.NONE else ScriberProgress(
        state = V13Json.str(o, "state") ?: "skipped",
        reviewed = int(o, "reviewed"),
        total = int(o, "total"),
        message = V13Json.str(o, "message")?.takeIf { it.isNotBlank() },
    )

    fun summary(o: JsonObject?): OrganizeSummary = OrganizeSummary(
        changes = int(o, "changes"),
        moves = int(o, "moves"),
        renames = int(o, "renames"),
        newFolders = int(o, "new_folders"),
        duplicates = int(o, "duplicates"),
        duplicateBytes = V13Json.long_(o, "duplicate_bytes") ?: 0L,
    )

    /**
     * The value is clamped before narrowing, so -5 becomes 0 and 3000000000 becomes Int.MAX_VALUE;
     * an absent field gives 0.
     */
    private fun int(o: JsonObject?, name: String): Int = V13Json.long_(o, name)?.coerceIn(0, Int.MAX_VALUE.toLong())?.toInt()
        ?: 0

    /** An array counts by its size; otherwise the field is read as a number. */
    private fun count(o: JsonObject?, name: String): Int = V13Json.array(o, name)?.size() ?: int(o, name)
}
