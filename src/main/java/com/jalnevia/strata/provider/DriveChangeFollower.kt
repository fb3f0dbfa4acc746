package com.jalnevia.strata.provider

import android.content.Context
import android.provider.DocumentsContract
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalnevia.strata.data.ChangeRow
import com.jalnevia.strata.data.ServerFeatures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Keeps cached folders in step with the server: pulls the v13 `/changes` feed
 * from a saved cursor, distills it to a [plan][DriveChangePlanner], updates local
 * bookkeeping (recents and offline copies for moves, cache invalidation for
 * changed folders and dropped trees) and notifies the affected documents.
 * A missing cursor is established, never backfilled. Syncs run one at a time.
 */
class DriveChangeFollower(
    private val drive: DriveAccess,
) {

    /**
     * One cursor file per account key.
     */
    private val cursorFile = File(
        drive.context.filesDir,
        "strata_drive/${drive.accountKey}/changes_cursor.json",
    )

    /** Pulls newer changes, applies their effects locally, advances the cursor. */
    suspend fun sync(features: ServerFeatures): DriveChangePlan = lock.withLock {
        withContext(Dispatchers.IO) {
            val client = drive.repository.v13()
            val start = loadCursor()
            if (start == null) {
                // First run: establish the cursor at the server's latest position
                // without replaying earlier changes. A page without a cursor
                // leaves nothing saved.
                val seeded = client.changes(cursor = LATEST, moveRows = features.moveRows)
                seeded.cursor?.let { saveCursor(it) }
                return@withContext DriveChangePlan()
            }

            var cursor: Long = start
            val rows = ArrayList<ChangeRow>()
            var pages = 0
            var page = client.changes(cursor.toString(), PAGE, features.moveRows)
            while (true) {
                rows.addAll(page.rows)
                // A page without a cursor advances to the largest row id seen.
                cursor = page.cursor ?: page.rows.maxOfOrNull { it.id } ?: cursor
                pages += 1
                // Stops on the last page, an empty page, or after MAX_PAGES; at 1000 rows a page
                // that caps one sync at 20,000 rows, and the rest is fetched next time from the
                // saved cursor.
                if (!page.more || page.rows.isEmpty() || pages >= MAX_PAGES) break
                page = client.changes(cursor.toString(), PAGE, features.moveRows)
            }

            val plan = DriveChangePlanner.plan(rows, features.moveRows)
            apply(plan)
            // Saved only after apply returns, so if apply throws, the old cursor stays and the
            // same rows are fetched again.
            saveCursor(cursor)
            plan
        }
    }

    // ---- Plan → local state and loaded projections ----

    private fun apply(plan: DriveChangePlan) {
        if (plan.isEmpty) return

        // Moves are rebased in plan order before any invalidation or notification.
        for ((from, to) in plan.moves) {
            drive.recents.rebase(from, to)
            drive.offline.rebase(from, to)
        }
        if (plan.moveRows) {
            for (deleted in plan.removed) drive.recents.forget(deleted)
        }
        for (dir in plan.dropTrees) drive.invalidateTree(dir)
        for (dir in plan.refreshFolders) drive.invalidate(dir)

        // Notify the children of changed folders and the dropped trees themselves.
        val resolver = drive.context.contentResolver
        for (dir in plan.refreshFolders) {
            resolver.notifyChange(
                DocumentsContract.buildChildDocumentsUri(
                    "com.jalnevia.strata.documents", DocumentIds.forPath(dir),
                ),
                null,
            )
        }
        for (dir in plan.dropTrees) {
            resolver.notifyChange(
                DocumentsContract.buildDocumentUri(
                    "com.jalnevia.strata.documents", DocumentIds.forPath(dir),
                ),
                null,
            )
        }
    }

    // ---- Cursor persistence ----

    private fun loadCursor(): Long? = runCatching {
        // A missing file, bad JSON or absent key all give null, which sync treats as a first run
        // and reseeds at the latest position.
        JsonParser.parseString(cursorFile.readText()).asJsonObject.get("cursor").asLong
    }.getOrNull()

    private fun saveCursor(cursor: Long) {
        val obj = JsonObject().apply { addProperty("cursor", cursor) }
        AtomicFiles.writeText(cursorFile, obj.toString())
    }

    /**
     * The lock lives in the companion, so one sync runs at a time across every instance in the
     * process, including those for other accounts.
     */
    companion object {
        private const val LATEST = "latest"
        private const val PAGE = 1000
        private const val MAX_PAGES = 20

        /** Serializes syncs across instances sharing the cursor file. */
        private val lock = Mutex()

        fun current(context: Context): DriveChangeFollower? =
            DriveAccess.current(context)?.let(::DriveChangeFollower)
    }
}
