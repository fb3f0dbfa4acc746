/*
 * Runs a snapshot restore as a WorkManager foreground job. doWork decodes the request and looks up
 * its destination. It opens a reader, wraps it as an EntryContent source and hands both to
 * RestoreEngine along with a checkpoint file and a progress callback. Progress comes back through
 * report, which publishes WorkInfo progress keys and redraws the ongoing notification built by
 * foreground, at most about once a second. The finished result becomes output Data plus a result
 * notification, and an exception becomes failure Data plus a failure notification; lastNotified is
 * the only state carried between report calls.
 */
package com.jalnevia.strata.restore

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.jalnevia.strata.R
import com.jalnevia.strata.backup.BackupConfigStore
import com.jalnevia.strata.backup.BackupDestination
import com.jalnevia.strata.backup.BackupNotifications
import com.jalnevia.strata.backup.BackupSets
import com.jalnevia.strata.backup.BlockContent
import com.jalnevia.strata.backup.DestinationFactory
import com.jalnevia.strata.backup.EntryContent
import com.jalnevia.strata.backup.FreedIndex
import com.jalnevia.strata.backup.FreedItem
import com.jalnevia.strata.backup.PhoneStorage
import com.jalnevia.strata.backup.RestoreEngine
import com.jalnevia.strata.backup.RestoreProgress
import com.jalnevia.strata.backup.RestoreResult
import com.jalnevia.strata.backup.SnapshotReader
import com.jalnevia.strata.backup.SpacePolicy
import com.jalnevia.strata.backup.SpaceSettingsStore
import com.jalnevia.strata.backup.formats.FormatRepository
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.util.Format

import java.util.concurrent.CancellationException

/**
 * Foreground worker that restores the snapshot described by a [RestoreRequest].
 *
 * Progress is resumable through an on-disk [RestoreCheckpoint], and is reported
 * both to this worker's WorkInfo and to a notification.
 */
class RestoreWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val app = context.applicationContext
    /**
     * Wall-clock millis of the last notification redraw; starting at 0 means the first report
     * always redraws, since now minus 0 exceeds 1000.
     */
    private var lastNotified = 0L

    /**
     * A null progress gives an indeterminate notification with the generic running text, usable
     * before any restore work has started.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = foreground(null)

    override suspend fun doWork(): Result {
        val req = RestoreWork.requestOf(inputData)
        // With no stored destination for the id, the worker fails at once under the "failure" key,
        // before it is promoted to the foreground or any reader is opened.
        val config = BackupConfigStore(app).destination(req.destinationId)
            ?: return Result.failure(Data.Builder()
                .putString("failure", app.getString(R.string.restore_failed_no_destination)).build())

        // Any exception from the foreground promotion is swallowed, so the restore still proceeds
        // as ordinary background work.
        runCatching { setForeground(foreground(null)) }

        // Declared outside the try so the finally block can close it on every exit path.
        var repo: SnapshotReader? = null
        try {
            repo = DestinationFactory(app).reader(config)
            // A format repository serves entry bytes itself; a block destination
            // needs BlockContent to assemble them.
            val content: EntryContent = when (repo) {
                is com.jalnevia.strata.backup.formats.FormatRepository -> repo
                is BackupDestination -> BlockContent(repo, parallelism())
                else -> error("cannot restore from ${repo.description}")
            }
            // The checkpoint file is keyed by destination, device and snapshot, so rerunning the
            // same request resumes from the same file while a different snapshot starts fresh.
            val checkpoint = RestoreCheckpoint(
                RestoreCheckpoint.fileFor(RestoreWork.checkpointDir(app),
                    req.destinationId, req.deviceId, req.snapshotId))
            // Target contacts account, if either part of it was given.
            val contactsAccount = if (req.contactsAccountType != null || req.contactsAccountName != null)
                // The pair may hold one null side, for example a type with no account name.
                req.contactsAccountType to req.contactsAccountName
            else null
            val engine = RestoreEngine(app, repo, content, contactsAccount)

            // Apply the configured free-space floor to the restore as well.
            val total = PhoneStorage.read()
            // A non-positive total leaves mediaFloorBytes untouched, because a floor cannot be
            // derived from an unknown capacity.
            if (total.totalBytes > 0) {
                engine.mediaFloorBytes = SpacePolicy.restoreFloor(total.totalBytes, SpaceSettingsStore(app).load())
            }
            // Entries left on Strata are recorded as freed by this restore.
            if (config.isStrata) {
                // For each kept entry, this opens the index, records the destination id, snapshot,
                // the entry's freed() value, the current time, the tag "restore" and the device,
                // then closes the index again.
                engine.keepOnStrata = { entry ->
                    val index = FreedIndex(app)
                    index.add(FreedItem(
                        config.id, req.snapshotId, entry.freed(),
                        System.currentTimeMillis(), "restore", req.deviceId))
                    index.close()
                }
            }

            // This suspends until the engine finishes. Each progress callback goes through report,
            // and cancellation arrives as a CancellationException caught below.
            val result = engine.restore(
                req.deviceId, req.snapshotId, req.sets,
                req.filesTree?.let(Uri::parse),
                req.directTrees.mapValues { Uri.parse(it.value) },
                checkpoint,
                { report(it, req) },
            )
            // Only forget the checkpoint on a clean run — if anything failed,
            // the next pass should retry those files, and the checkpoint is
            // what lets it skip the ones that already restored.
            if (result.errors.isEmpty()) checkpoint.clear()
            // The result notification is posted even when some entries failed; errors only show up
            // in its error count.
            notifyDone(result, req)
            return Result.success(output(result))
        } catch (e: CancellationException) {
            // Rethrown so WorkManager records a cancellation rather than a failure and no failure
            // notification is posted.
            throw e
        } catch (e: Exception) {
            // Exceptions without a message fall back to their class's simple name, both here and
            // in the failure Data.
            notifyFailed(e.message ?: e.javaClass.simpleName)
            return Result.failure(Data.Builder().putString("failure", e.message ?: e.javaClass.simpleName).build())
        } finally {
            // Only FormatRepository readers are closed. This runs after success, failure and
            // cancellation alike.
            if (repo is FormatRepository) repo.close()
        }
    }

    /**
     * If ConnectivityManager is unavailable, the network is treated as metered (true) when
     * choosing block parallelism.
     */
    private fun parallelism(): Int =
        ClientPolicy.parallelism(ClientConfigStore.current(app), app.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered ?: true)

    private fun report(progress: RestoreProgress, req: RestoreRequest) {
        // These keys form the WorkInfo progress contract; every call replaces the whole progress
        // Data, so omitted keys would vanish.
        setProgressAsync(Data.Builder()
            .putString("r_set", progress.set)
            .putInt("r_files_done", progress.filesDone)
            .putInt("r_files_total", progress.filesTotal)
            .putLong("r_bytes_done", progress.bytesDone)
            .putLong("r_bytes_total", progress.bytesTotal)
            .putInt("r_set_files_done", progress.setFilesDone)
            .putInt("r_set_files_total", progress.setFilesTotal)
            .build())

        // The notification is throttled to once a second, except for the final update.
        val now = System.currentTimeMillis()
        // Skips the redraw within one second of the last one unless all files are done. For
        // example, reports at 0, 400 and 1200 ms redraw only at 0 and 1200, while a final report
        // at 1300 still redraws.
        if (now - lastNotified < 1000 && progress.filesDone < progress.filesTotal) return
        // Updated before the permission check, so throttling also applies when notifications are
        // blocked.
        lastNotified = now
        if (!BackupNotifications.canNotify(app)) return
        runCatching {
            // Reuses ID_PROGRESS, so this replaces the foreground notification in place instead of
            // stacking a second one.
            NotificationManagerCompat.from(app).notify(ID_PROGRESS, foreground(progress, req.deviceName).notification)
        }
    }

    private fun ensureChannel() {
        // Channels exist only from Android O; creating an already existing channel again is
        // allowed and leaves it in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        app.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, app.getString(R.string.restore_channel), NotificationManager.IMPORTANCE_LOW))
    }

    /** Builds the ongoing progress notification for the foreground service. */
    private fun foreground(progress: RestoreProgress?, from: String = ""): ForegroundInfo {
        ensureChannel()
        val title = if (from.isNotEmpty()) app.getString(R.string.restore_notification_from, from)
            else app.getString(R.string.restore_notification_title)
        // The priority order is no progress, then a running set's own counts, then overall counts;
        // byte sizes always show overall totals.
        val text = when {
            progress == null -> app.getString(R.string.backup_restore_running)
            // While a set is running, show that set's file counts.
            progress.set != null -> app.getString(R.string.restore_notification_set,
                BackupSets.label(progress.set), progress.setFilesDone, progress.setFilesTotal,
                Format.size(progress.bytesDone), Format.size(progress.bytesTotal))
            else -> app.getString(R.string.backup_restore_progress,
                progress.filesDone, progress.filesTotal,
                Format.size(progress.bytesDone), Format.size(progress.bytesTotal))
        }
        // Determinate only once a byte total is known.
        val notification = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_restore)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setProgress(100,
                if (progress != null && progress.bytesTotal > 0L)
                    (progress.bytesDone * 100 / progress.bytesTotal).toInt().coerceIn(0, 100)
                else 0,
                progress == null || progress.bytesTotal == 0L)
            .build()
        // From Android Q the foreground notification declares the data-sync service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(ID_PROGRESS, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(ID_PROGRESS, notification)
    }

    private fun notifyDone(result: RestoreResult, req: RestoreRequest) {
        if (!BackupNotifications.canNotify(app)) return
        ensureChannel()
        // The second count merges skips and resumes but excludes entries kept on Strata. For
        // example, skipped 10, onStrata 4 and resumed 3 gives 9, and the 4 are reported in the
        // appended sentence instead.
        val base = app.getString(R.string.backup_restore_done,
            result.restored, result.skipped - result.onStrata + result.resumed, result.errorCount)
        val text = if (result.onStrata > 0)
            "$base " + app.getString(R.string.restore_on_strata, result.onStrata)
        else base
        val notification = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_restore)
            .setContentTitle(if (req.deviceName.isNotEmpty())
                app.getString(R.string.restore_notification_from, req.deviceName)
                else app.getString(R.string.restore_notification_title))
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openApp())
            .build()
        // ID_RESULT differs from ID_PROGRESS, so the outcome does not overwrite the progress
        // notification; a later result replaces an earlier one.
        runCatching { NotificationManagerCompat.from(app).notify(ID_RESULT, notification) }
    }

    private fun notifyFailed(reason: String) {
        // Shares ID_RESULT with notifyDone, so a failure and a success notice never appear side by
        // side.
        if (!BackupNotifications.canNotify(app)) return
        ensureChannel()
        val notification = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_restore)
            .setContentTitle(app.getString(R.string.restore_failed_title))
            .setContentText(reason)
            .setAutoCancel(true)
            .setContentIntent(openApp())
            .build()
        runCatching { NotificationManagerCompat.from(app).notify(ID_RESULT, notification) }
    }

    /**
     * The fixed request code 1 with FLAG_UPDATE_CURRENT means every notification from this worker
     * shares one PendingIntent, which is updated rather than duplicated.
     */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        app, 1,
        Intent().setClassName(app, com.jalnevia.strata.platform.AppEntry.ACTIVITY)
            .setAction("com.jalnevia.strata.action.OPEN_BACKUP")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Lists are capped: the first 5 errors, each as a path and a message of at most 200 chars
     * joined by a NUL, and the first 10 saved and written entries. The three open_* arrays match
     * by index, as do archive_sets and archive_paths, which iterate the same map.
     */
    private fun output(result: RestoreResult): Data = Data.Builder()
        .putInt("restored", result.restored)
        .putInt("skipped", result.skipped)
        .putInt("resumed", result.resumed)
        .putInt("error_count", result.errorCount)
        .putStringArray("errors", result.errors.take(5)
            .map { "${it.path.take(200)}" + "\u0000" + it.message.take(200) }.toTypedArray())
        .putStringArray("saved", result.savedTo.take(10).toTypedArray())
        .putStringArray("open_uris", result.toOpen.map { it.uri.toString() }.toTypedArray())
        .putStringArray("open_mimes", result.toOpen.map { it.mime }.toTypedArray())
        .putStringArray("open_labels", result.toOpen.map { it.label }.toTypedArray())
        .putStringArray("archive_sets", result.archives.keys.toTypedArray())
        .putStringArray("archive_paths", result.archives.values.toTypedArray())
        .putStringArray("written", result.written.take(10).toTypedArray())
        .build()

    companion object {
        // Public so other code can reference this restore channel id.
        const val CHANNEL = "strata_restore"
        // The two ids are distinct, so progress and result notifications are kept apart.
        private const val ID_PROGRESS = 4500
        private const val ID_RESULT = 4501
    }
}
