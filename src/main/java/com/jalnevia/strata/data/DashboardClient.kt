package com.jalnevia.strata.data

import com.google.gson.JsonObject
import com.jalnevia.strata.backup.BackupEntry

/**
 * Dashboard calls on top of [DashboardApi]. Request bodies are built by [DashboardPayloads] and
 * responses are narrowed through [DashboardJson].
 *
 * Optional routes ([summary], [usage], [retention], [tree], [versions]) return null on a 404 that does
 * not carry the application `not_found` code. Every other call throws a [StrataApiException].
 */
class DashboardClient(private val api: DashboardApi) {

    /** Overview totals, or null if the route 404s. */
    suspend fun summary(): JsonObject? = orNullOn404 { api.summary() }

    /** Usage gauges, or null if the route 404s. */
    suspend fun usage(): JsonObject? = orNullOn404 { api.usage() }

    /** The device listing. */
    suspend fun devices(): JsonObject = api.devices()

    suspend fun rename(deviceId: String, name: String): JsonObject =
        api.renameDevice(DashboardPayloads.rename(deviceId, name))

    suspend fun deleteBackup(deviceId: String): JsonObject =
        api.forgetDevice(DashboardPayloads.deleteBackup(deviceId))

    /** Pin/unpin a version. Not 404-tolerant; every error propagates to the caller. */
    suspend fun pin(snapshotId: String, pinned: Boolean): JsonObject =
        api.pin(DashboardPayloads.pin(snapshotId, pinned))

    /** Per-device retention policy, or null on 404. */
    suspend fun retention(deviceId: String): JsonObject? = orNullOn404 { api.retention(deviceId) }

    /**
     * One directory page of up to 1000 entries under [prefix], or null on 404. [cursor] continues from a
     * prior page.
     */
    suspend fun tree(snapshotId: String, set: String, prefix: String, cursor: String? = null): JsonObject? =
        orNullOn404 { api.tree(snapshotId, set, prefix, cursor, 1000) }

    /**
     * Every freed entry in one snapshot set, paging the entry listing until a page is empty or the
     * reported `total` is reached. Only freed entries accumulate in memory.
     */
    suspend fun freedEntries(snapshotId: String, set: String): List<BackupEntry> {
        val out = mutableListOf<BackupEntry>()
        var offset = 0
        while (true) {
            val resp = api.entries(snapshotId, set, null, offset, 1000)
            // A response without an `entries` array ends paging and keeps what was collected so
            // far.
            val arr = resp.get("entries")?.takeIf { it.isJsonArray }?.asJsonArray ?: break
            // Non-object elements are skipped, and entries that are not freed are dropped at once
            // rather than held.
            for (el in arr) if (el.isJsonObject) BackupEntry.fromJson(el.asJsonObject).takeIf { it.isFreed }?.let(out::add)
            // Offset advances by the count actually returned, not by 1000, so a server that sends
            // shorter pages is still walked without gaps. Non-object elements count toward it too.
            offset += arr.size()
            // A missing or non-primitive `total` falls back to `offset`, so paging stops after
            // that page. With `total` 2500, pages start at 0, 1000 and 2000, and the loop ends
            // once offset reaches 2500.
            val total = resp.get("total")?.takeIf { it.isJsonPrimitive }?.asInt ?: offset
            // The empty-page check ends the loop even when `total` claims more entries than the
            // server returns, so it cannot spin forever.
            if (arr.size() == 0 || offset >= total) break
        }
        return out
    }

    /** The first page (up to 1000 items) of the trash listing. */
    suspend fun trash(): TrashPage = DashboardJson.trash(api.trash(0, 1000))

    /** Restore trash ids, optionally [to] another location. */
    suspend fun restoreFromTrash(trashIds: List<String>, to: String? = null): TrashRestoreResult =
        DashboardJson.trashRestore(api.trashRestore(DashboardPayloads.trashIds(trashIds, to)))

    /** Purge trash ids permanently. */
    suspend fun purge(trashIds: List<String>): JsonObject =
        api.trashPurge(DashboardPayloads.trashIds(trashIds, null))

    /** Permanently drops every trash item. */
    suspend fun emptyTrash(): JsonObject = api.trashEmpty(JsonObject())

    /** Version history for one file ([path]), or null on 404. */
    suspend fun versions(path: String): FileVersions? =
        orNullOn404 { api.versions(path) }?.let(DashboardJson::versions)

    /** Restore a prior [versionId] of [path]; [asCopy] = "save as a separate copy" (else replace). */
    suspend fun restoreVersion(path: String, versionId: String, asCopy: Boolean): JsonObject =
        api.versionRestore(DashboardPayloads.versionRestore(path, versionId, asCopy))

    /**
     * Run [call], mapping a 404 to null. A 404 with the server's application `not_found` code, and any
     * other error, is rethrown for the caller.
     */
    private suspend fun orNullOn404(call: suspend () -> JsonObject): JsonObject? =
        try { call() } catch (e: StrataApiException) { if (e.httpStatus == 404 && e.code != "not_found") null else throw e }
}
