package com.jalnevia.strata.account.pim

import java.util.UUID

/**
 * The client-side sync engine, generic over the item type — the same code runs Contacts and Calendar; only the codec and the
 * protocol adapters differ. One pass is strictly push-then-pull: the phone's own edits go first (ETag-guarded, never silently
 * overwritten), then the token-bounded pull applies everyone else's changes page by page.
 */
class PimSyncEngine<T : Any>(
    private val remote: PimRemote,
    private val codec: PimCodec<T>,
    private val local: PimLocalStore<T>,
    private val tokens: SyncTokenStore,
    private val collectionId: String,
    private val newUid: () -> String = { UUID.randomUUID().toString() },
    private val maxMergeAttempts: Int = 3,
    private val pageSize: Int = 500,
) {

    /** One full sync pass (push, then pull). Auth failures ([PimHttpException.isAuth]) abort everything; other errors are per item. */
    fun sync(): PimSyncReport {
        val report = PimSyncReport()
        // Push runs first so phone edits reach the server under ETag checks. Pull then skips rows
        // still dirty after a failed push, so their edits survive.
        push(report)
        pull(report)
        return report
    }

    // ---- push: phone → server --------------------------------------------------------------------------------------

    private fun push(report: PimSyncReport) {
        for (row in local.dirtyItems()) {
            try {
                pushOne(row, report)
            } catch (e: PimHttpException) {
                if (e.isAuth) throw e         // the link is dead; the rest of the pass can't go anywhere
                // A per-item server error: record it, leave the row dirty, and move on to the next item.
                report.failed += "${row.name ?: codec.uid(row.item)}: ${e.code ?: e.httpStatus}"
            }
        }
    }

    private fun pushOne(row: LocalItem<T>, report: PimSyncReport) {
        if (row.deleted) return pushDelete(row, report)

        // An item without a UID gets a fresh one before upload.
        val item = if (codec.uid(row.item).isBlank()) codec.withUid(row.item, newUid()) else row.item
        val name = row.name

        if (name == null) {
            // A local-only creation: use the name derived from the UID. If the server already holds our UID under another
            // name, merge into that item instead.
            val pushName = PimNames.forUid(codec.uid(item), codec.extension)
            val body = codec.encode(item)
            try {
                val result = remote.put(collectionId, pushName, body, codec.contentType, ifMatch = null, ifNoneMatch = true)
                local.updateFromServer(row.localId, pushName, result.etag, body, item)
                report.uploaded++
            } catch (e: PimHttpException) {
                when {
                    e.isUidConflict && e.holderName != null ->
                        mergeLoop(row.localId, e.holderName, base = null, localItem = item, report, adoptFromOtherRow = true)
                    e.isPreconditionFailed ->
                        // The pushed name already exists on the server; merge into it.
                        mergeLoop(row.localId, pushName, base = null, localItem = item, report, adoptFromOtherRow = true)
                    else -> throw e
                }
            }
            return
        }

        val base = row.baseBody?.let { codec.decode(it) }   // the last-synced state, the base of the three-way merge

        // base is non-null only when baseBody is, so the baseBody passed below is never null.
        if (base != null && base == item && row.etag != null) {       // no real change
            // Re-baseline from the stored body we compared against, not a re-encode of the item.
            local.updateFromServer(row.localId, name, row.etag, row.baseBody, item)
            return
        }
        val body = codec.encode(item)
        try {
            val result = if (row.etag != null)
                // Overwrites only if the server still holds the version last synced. Otherwise the
                // merge path below runs.
                remote.put(collectionId, name, body, codec.contentType, ifMatch = row.etag, ifNoneMatch = false)
            else
                // No ETag held: create only, never overwrite whatever is already there — conflict path below.
                remote.put(collectionId, name, body, codec.contentType, ifMatch = null, ifNoneMatch = true)
            local.updateFromServer(row.localId, name, result.etag, body, item)
            report.uploaded++
        } catch (e: PimHttpException) {
            if (!e.isPreconditionFailed) throw e
            mergeLoop(row.localId, name, base, item, report, adoptFromOtherRow = false)
        }
    }

    private fun pushDelete(row: LocalItem<T>, report: PimSyncReport) {
        val name = row.name
        if (name == null) {                                            // created and deleted without ever syncing
            local.deleteLocal(row.localId); return
        }
        try {
            remote.delete(collectionId, name, ifMatch = row.etag)
            local.deleteLocal(row.localId)
            report.deletedOnServer++
        } catch (e: PimHttpException) {
            when {
                e.isNotFound -> local.deleteLocal(row.localId)         // someone beat us to it — same result
                e.isPreconditionFailed -> {
                    // The server's item changed under the deletion: take the server copy back instead.
                    local.deleteLocal(row.localId)
                    val current = remote.get(collectionId, name)
                    val decoded = current?.let { codec.decode(it.body) }
                    if (current != null && decoded != null) {
                        local.insertFromServer(name, current.etag, current.body, decoded)
                        report.downloaded++
                    }
                }
                else -> throw e
            }
        }
    }

    // ---- the three-way merge ---------------------------------------------------------------------------------------

    private fun mergeLoop(localId: Long, name: String, base: T?, localItem: T, report: PimSyncReport, adoptFromOtherRow: Boolean) {
        repeat(maxMergeAttempts) {
            val current = remote.get(collectionId, name)
            if (current == null) {   // the item vanished under us — the push itself is then the edit; recreate it
                val body = codec.encode(localItem)
                try {
                    val created = remote.put(collectionId, name, body, codec.contentType, ifMatch = null, ifNoneMatch = true)
                    local.updateFromServer(localId, name, created.etag, body, localItem)
                    report.uploaded++
                    return
                } catch (e: PimHttpException) {
                    if (!e.isPreconditionFailed) throw e
                    // Loops back to the GET, which now finds the item and merges into it.
                    return@repeat   // another client re-created it meanwhile — re-read and take the merge path
                }
            }

            val server = codec.decode(current.body)
            if (server == null) {
                // The server copy can't be read: record it and leave the row as it is.
                report.failed += "$name: the server copy cannot be read"
                return
            }
            val outcome = codec.merge(base, localItem, server)
            // The merged item keeps the server's UID: a phone-side UID must never leak onto the server.
            val merged = codec.withUid(outcome.merged, codec.uid(server))

            // Drop any other row that holds this name, so only the merging row keeps it.
            if (adoptFromOtherRow) {
                // Runs only for creations. Another row may already hold this name from an earlier
                // pull, and it is dropped before updateFromServer gives the name to this row.
                val held = local.findByName(name)?.takeIf { it.localId != localId }
                if (held != null) local.deleteLocal(held.localId)
            }

            // == relies on T's equals. When the merge adds nothing, no PUT is sent, so the
            // server's ETag does not change needlessly.
            if (merged == server) {
                // No effective change: adopt the server copy as it is.
                local.updateFromServer(localId, name, current.etag, current.body, server)
            } else {
                val body = codec.encode(merged)
                try {
                    val written = remote.put(collectionId, name, body, codec.contentType, current.etag, ifNoneMatch = false)
                    local.updateFromServer(localId, name, written.etag, body, merged)
                    report.uploaded++
                } catch (e: PimHttpException) {
                    // return@repeat starts the next round with a fresh GET and counts against
                    // maxMergeAttempts. Once they run out, the row stays dirty and only the
                    // failure at the end is recorded.
                    if (e.isPreconditionFailed) return@repeat   // changed again mid-merge — one more round, then give up
                    throw e
                }
            }
            if (outcome.conflict) {
                report.conflicts++
                uploadConflictCopy(localItem, report)   // our divergent edit, preserved as a separate item
            }
            return
        }
        report.failed += "$name: still changing on the server after $maxMergeAttempts merges"
    }

    /**
     * The copy of a phone edit that conflicted with the server's. Each one is a new item with its own UID and its own phone
     * row, baselined right after upload.
     */
    private fun uploadConflictCopy(localItem: T, report: PimSyncReport) {
        // An exception here leaves mergeLoop after the merged row is already stored. push then
        // records it under the original row's name, unless it is an auth failure.
        val copy = codec.conflictCopy(localItem, newUid())
        val newId = local.insertNewLocal(copy)
        val pushName = PimNames.forUid(codec.uid(copy), codec.extension)
        val body = codec.encode(copy)
        val result = remote.put(collectionId, pushName, body, codec.contentType, ifMatch = null, ifNoneMatch = true)
        local.updateFromServer(newId, pushName, result.etag, body, copy)
        report.uploaded++
    }

    // ---- pull: server → phone --------------------------------------------------------------------------------------

    private fun pull(report: PimSyncReport) {
        var token = tokens.get()
        var initial = token == null
        report.initialSync = initial

        // known = server names seen in any listing of this run. On a full listing (no token) it is the full remote set, and
        // a synced row absent from it was deleted on the server. A token-delta listing never proves absence.
        val known = HashSet<String>()
        while (true) {
            val listing = try {
                remote.changes(collectionId, since = token, limit = pageSize)
            } catch (e: PimHttpException) {
                // Without a token the listing is already full, so an expired-token error there is
                // rethrown rather than retried in an endless loop.
                if (!e.isSyncTokenExpired || token == null) throw e
                // The server rejected our token: start over with a full listing.
                token = null
                tokens.set(null)
                report.initialSync = true
                report.tokenReset = true
                known.clear()   // restart the full listing
                // The sweep after the loop must run over this fresh full listing, even if the run
                // began with a token.
                initial = true
                continue
            }

            // Re-read per page, so rows inserted from earlier pages count as held and are updated
            // rather than inserted twice.
            val synced = local.syncedItems()   // snapshot, taken once per page
            val toFetch = ArrayList<String>()
            for (change in listing.changes) {
                val mine = synced[change.name]
                if (change.isDelete) {
                    // A server deletion is applied unless the row holds un-pushed edits; a local deletion goes either way.
                    if (mine != null && (!mine.dirty || mine.deleted)) {
                        local.deleteLocal(mine.localId)
                        report.deletedOnPhone++
                    }
                    continue
                }
                // Only non-deleted names enter known. A deleted name is never counted as present.
                known += change.name
                // Skip rows with un-pushed edits and rows already held at this ETag.
                if (mine == null || !mine.dirty && (change.etag == null || mine.etag != change.etag)) {
                    toFetch += change.name
                }
            }

            // For example, 450 names are fetched as 200, 200 and 50.
            for (chunk in toFetch.chunked(200)) {   // fetch in bounded batches
                val fetched = remote.fetch(collectionId, chunk)
                for (resource in fetched.resources) {
                    val item = codec.decode(resource.body)
                    if (item == null) {
                        // The server holds unreadable bytes: never write them into ours; record it instead. Our local row
                        // is untouched, and the next pass re-reads the item once the server copy changes.
                        report.failed += "${resource.name}: the server copy cannot be read"
                        continue
                    }
                    val mine = synced[resource.name]
                    if (mine != null) {
                        local.updateFromServer(mine.localId, resource.name, resource.etag, resource.body, item)
                    } else {
                        local.insertFromServer(resource.name, resource.etag, resource.body, item)
                    }
                    report.downloaded++
                }
                // A name listed but absent on fetch drops out of known, so under a full listing
                // the final sweep removes its clean row.
                for (gone in fetched.missing) known -= gone
            }

            // On a delta run, commit the cursor page by page, so an interrupted pass resumes where it stopped instead of
            // re-reading. A full listing commits only after its sweep, so an interrupted one starts over in full.
            if (!initial) tokens.set(listing.syncToken)
            token = listing.syncToken
            if (!listing.more) break
        }

        // Under a full listing, a synced row absent from the server was deleted there; rows with un-pushed edits stay.
        if (initial) for ((name, mine) in local.syncedItems()) {
            if (name !in known && !mine.dirty) {
                local.deleteLocal(mine.localId)
                report.deletedOnPhone++
            }
        }
        if (initial) tokens.set(token)
    }

}
