package com.jalnevia.strata.backup

import android.app.RecoverableSecurityException
import android.content.Context
import android.os.Build
import android.provider.MediaStore

import com.jalnevia.strata.backup.sets.PhotosSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Frees phone space by removing media that the newest complete backup
 * snapshot holds unchanged.
 *
 * Two gates stand between a photo and deletion, and both must pass:
 *  1. It exists, with matching size, media id and modification time, in the
 *     newest complete snapshot, and that snapshot is current.
 *  2. No block the photo depends on is reported unsafe by the destination.
 *
 * Every successful on-phone deletion is recorded in [FreedIndex] with its
 * destination and snapshot, so it can be brought back later.
 */
class FreeUpSpace(private val context: Context, private val destination: StrataDestination,
                  private val destinationId: String, private val deviceId: String) {
    private val resolver get() = context.contentResolver

    /** What could be freed right now: phone media the backup proves it has. */
    suspend fun candidates(settings: SpaceSettings = SpaceSettings(),
                           nowMs: Long = System.currentTimeMillis()
    ): List<FreeCandidate> = withContext(Dispatchers.IO) {
        // Only the first complete snapshot in listing order is considered, even if an older
        // complete one would match.
        val snapshot = destination.listSnapshots(deviceId)
            .firstOrNull { it.isComplete } ?: return@withContext emptyList()
        if (!SpacePolicy.backupIsCurrent(snapshot.finishedAt, nowMs))
            return@withContext emptyList()  // never free from an outdated backup
        val entries = destination.readEntries(deviceId, snapshot.snapshotId, "photos")
            .associateBy { it.path }
        val found = PhotosSource.query(context).mapNotNull { item ->
            val entry = entries[item.entryPath] ?: return@mapNotNull null
            // Size, media id and modification time must all match; any mismatch means the phone
            // copy changed since the snapshot and it is left alone.
            if (entry.size != item.size ||
                entry.attr("media_id") != item.id.toString() ||
                entry.mtime.toLong() != item.dateModified) return@mapNotNull null
            FreeCandidate(item, entry, snapshot.snapshotId)
        }
            // Age and protection settings are applied before asking the destination.
            .filter { SpacePolicy.mayLeave(it.space, settings, nowMs) }
        if (found.isEmpty()) return@withContext emptyList()
        // Re-verify recoverability of every block the candidates depend on, in one call.
        val unsafe = destination.unsafe(found.flatMap { blocksOf(it.entry) })
        SpacePolicy.pick(found.filter { item ->
            blocksOf(item.entry).none { it in unsafe }
        }, null) { it.space }
    }

    /** Content blocks of [entry] plus its thumbnail block, if any. */
    private fun blocksOf(entry: BackupEntry): List<String> =
        entry.blocks.map { it.sha256 } + listOfNotNull(MediaAttrs.thumbOf(entry.attrs)?.sha256)

    /** Begin deletion. On API 30+ returns one confirmation covering all of
     *  [items]; older releases delete directly and ask for confirmation of
     *  the rest once an item needs the user's approval. */
    suspend fun delete(items: List<FreeCandidate>, how: String = "manual"): DeleteStep =
        withContext(Dispatchers.IO) {
            if (items.isEmpty()) return@withContext DeleteStep.Done(0, 0)
            if (Build.VERSION.SDK_INT >= 30) {
                val intent = MediaStore.createDeleteRequest(
                    resolver, items.map { it.media.uri })
                // Nothing is deleted or recorded here; the caller shows the dialog and then calls
                // confirmed with the same items.
                return@withContext DeleteStep.NeedsConfirmation(intent.intentSender, items)
            }
            var freed = 0
            var bytes = 0L
            for ((index, item) in items.withIndex()) {
                try {
                    // An item is counted only when a row was actually removed; zero rows means
                    // nothing is recorded.
                    if (resolver.delete(item.media.uri, null, null) > 0) {
                        record(item, how); freed++; bytes += item.media.size
                    }
                } catch (e: SecurityException) {
                    // Scoped storage: some items need explicit user approval.
                    // Never delete what the user did not approve.
                    if (Build.VERSION.SDK_INT >= 29 &&
                        e is RecoverableSecurityException) {
                        // The confirmation covers the failing item and everything after it; items
                        // deleted earlier in the loop are already recorded, so they are not
                        // offered again.
                        return@withContext DeleteStep.NeedsConfirmation(
                            e.userAction.actionIntent.intentSender, items.drop(index))
                    }
                    // Any other security failure propagates, but items deleted before it stay
                    // deleted and recorded.
                    throw e
                }
            }
            // For example, three 2 MB items where one delete removes no row give freed 2 and bytes
            // 4 MB.
            DeleteStep.Done(freed, bytes)
        }

    /** Finish a confirmed deletion, recording only the items that are
     *  actually gone (a cancelled dialog deletes nothing). */
    suspend fun confirmed(items: List<FreeCandidate>, how: String = "manual"): DeleteStep.Done =
        withContext(Dispatchers.IO) {
            var freed = 0
            var bytes = 0L
            for (item in items) {
                // A cancelled dialog leaves every item present, so nothing is recorded; only items
                // the query no longer finds count as freed.
                if (!exists(item.media.uri)) {
                    record(item, how); freed++; bytes += item.media.size
                }
            }
            DeleteStep.Done(freed, bytes)
        }

    /**
     * A null cursor counts as absent, the same as an empty one.
     */
    fun exists(uri: android.net.Uri) = resolver.query(uri,
        arrayOf(android.provider.MediaStore.MediaColumns._ID), null, null, null)
        ?.use { it.count > 0 } ?: false

    private fun record(item: FreeCandidate, how: String) {
        // Each record opens and closes its own index, so a later failure cannot undo an earlier
        // record.
        val index = FreedIndex(context)
        index.add(FreedItem(destinationId, item.snapshotId, item.entry,
            System.currentTimeMillis(), how, deviceId))
        index.close()
    }

    /**
     * Bring freed items back, starting only those that fit into the phone's
     * free space above the bring-back floor. Returns how many were restored
     * and the items that did not fit.
     */
    suspend fun bringBack(items: List<FreedItem>, parallelism: Int,
                          onError: (FreedItem, Exception) -> Unit = { _, _ -> }
    ): Pair<Int, List<FreedItem>> {
        val storage = PhoneStorage.read()
        // Without a usable storage reading every item is attempted.
        val (fit, rest) = if (storage.totalBytes <= 0L) items to emptyList<FreedItem>()
        else SpacePolicy.fitting(items, storage.freeBytes,
            SpacePolicy.bringBackFloor(storage.totalBytes, SpaceSettingsStore(context).load())) {
            // Fit is judged by the backed-up entry size.
            it.entry.size
        }
        var restored = 0
        for (item in fit) {
            try {
                restore(item, parallelism)
                restored++
            } catch (e: CancellationException) { throw e   // cancellation must never be swallowed
            } catch (e: Exception) { onError(item, e) }
        }
        return restored to rest
    }

    /** Raw per-item restore; the item leaves the freed index afterwards. */
    suspend fun restore(item: FreedItem, parallelism: Int): Boolean =
        withContext(Dispatchers.IO) {
            val ok = RestoreEngine(context, destination, BlockContent(destination, parallelism)).restoreMedia(item.entry)
            val index = FreedIndex(context)
            // The item leaves the index whether restoreMedia returned true or false; the result is
            // only passed back.
            index.remove(item)
            index.close()
            ok
        }

    companion object {
        /**
         * The short-circuit keeps MediaStore.canManageMedia from being called below API 31, where
         * it does not exist.
         */
        fun canManageMedia(context: Context) =
            Build.VERSION.SDK_INT >= 31 && MediaStore.canManageMedia(context)

        /** The special-access settings screen, when the user must enable it. */
        fun manageMediaIntent(context: Context) =
            if (Build.VERSION.SDK_INT >= 31 && !canManageMedia(context))
                android.content.Intent(
                    android.provider.Settings.ACTION_REQUEST_MANAGE_MEDIA,
                    android.net.Uri.parse("package:" + context.packageName))
            else null
    }
}
