/*
 * Builds and posts backup notifications: an ongoing progress notification returned as
 * ForegroundInfo for the worker, one result notification, and a per-destination waiting-for-Wi-Fi
 * notice whose action broadcasts to BackupActionReceiver to allow mobile data. Posting paths call
 * ensureChannels first, and the alert paths return early when canNotify is false. Taps reopen the
 * app's entry activity with the open-backup action, and posting or cancelling ignores any
 * exception thrown.
 */
package com.jalnevia.strata.backup

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo
import com.jalnevia.strata.R
import com.jalnevia.strata.platform.AppEntry
import com.jalnevia.strata.util.Format

object BackupNotifications {
    /**
     * Progress always reuses 4100, so each update replaces the one before; result always reuses
     * 4101, so a newer outcome replaces an older one; waiting ids are offset from 4300 per
     * destination.
     */
    const val ID_PROGRESS = 4100
    private const val ID_RESULT = 4101
    private const val ID_WAITING_BASE = 4300

    const val CHANNEL_PROGRESS = "strata_backup_progress"
    const val CHANNEL_RESULT = "strata_backup_result"

    /**
     * Called before each post so the channels exist on Android 8+; below that there are no
     * channels and it returns at once. Progress is low importance, results default importance.
     */
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_PROGRESS, context.getString(R.string.backup_channel_progress),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_RESULT, context.getString(R.string.backup_channel_result),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives every caller the same PendingIntent;
     * FLAG_IMMUTABLE stops the receiver from altering it.
     */
    private fun openApp(context: Context): PendingIntent {
        val i = Intent().setClassName(context, AppEntry.ACTIVITY)
            .setAction(BackupLauncher.ACTION_OPEN_BACKUP)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Notifications are opt-in on 13+; callers check before posting an alert. */
    fun canNotify(context: Context): Boolean {
        // Below Android 13 posting needs no runtime permission; from 13 it depends on
        // POST_NOTIFICATIONS being granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun progress(context: Context, label: String, progress: BackupProgress?): ForegroundInfo {
        ensureChannels(context)
        // A null progress counts as preparing; any phase other than preparing, scanning or
        // finishing shows files done of total and the uploaded size.
        val text = when {
            progress == null || progress.phase == BackupProgress.Phase.PREPARING -> context.getString(R.string.backup_progress_preparing)
            progress.phase == BackupProgress.Phase.SCANNING -> context.getString(R.string.backup_progress_scanning)
            progress.phase == BackupProgress.Phase.FINISHING -> context.getString(R.string.backup_progress_finishing)
            else -> context.getString(
                R.string.backup_progress_files,
                progress.filesDone, progress.filesTotal, Format.size(progress.uploadedBytes),
            )
        }
        // The bar is indeterminate unless the phase is BACKING_UP with a nonzero byte total;
        // otherwise fraction is scaled to 0–100, e.g. 0.42 becomes 42. setOnlyAlertOnce keeps
        // later updates under the same id from alerting again.
        val notification = NotificationCompat.Builder(context, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_backup)
            .setContentTitle(context.getString(R.string.backup_progress_title, label))
            .setContentText(text)
            .setOngoing(true)
            .setProgress(100, ((progress?.fraction ?: 0f) * 100).toInt(), progress == null || progress.phase != BackupProgress.Phase.BACKING_UP || progress.bytesTotal == 0L)
            .setContentIntent(openApp(context))
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()
        // From Android 10 the foreground service type is passed, here data sync; older versions
        // take no type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(ID_PROGRESS, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else
            ForegroundInfo(ID_PROGRESS, notification)
    }

    fun result(context: Context, record: RunRecord) {
        if (!canNotify(context)) return
        ensureChannels(context)
        // State checks come before status, so a record in state storage_full gets the storage-full
        // title whatever its status; unmatched statuses fall through to the failed title.
        val title = when {
            record.state == "storage_full" ->
                context.getString(R.string.backup_result_storage_full, record.destinationLabel)
            record.state == "partial_media_access" ->
                context.getString(R.string.backup_result_partial_photos, record.destinationLabel)
            record.status == "complete" ->
                context.getString(R.string.backup_result_complete, record.destinationLabel)
            record.status == "partial" ->
                context.getString(R.string.backup_result_partial, record.destinationLabel)
            record.status == "waiting" ->
                context.getString(R.string.backup_result_waiting, record.destinationLabel)
            record.status == "interrupted" ->
                context.getString(R.string.backup_result_interrupted, record.destinationLabel)
            else -> context.getString(R.string.backup_result_failed, record.destinationLabel)
        }
        // For a failure, say what actually went wrong instead of a generic count.
        val body = if (record.status == "complete") {
            context.getString(R.string.backup_result_summary, record.files, Format.size(record.uploadedBytes))
        } else {
            // Any status other than complete shows firstError when set, falling back to the file
            // count and size summary only when it is null.
            record.firstError ?: context.getString(R.string.backup_result_summary, record.files, Format.size(record.uploadedBytes))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_RESULT)
            .setSmallIcon(R.drawable.ic_backup)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
        // Posting failures are ignored so reporting a result never throws into the caller.
        try {
            NotificationManagerCompat.from(context).notify(ID_RESULT, notification)
        } catch (_: Throwable) {
        }
    }

    /**
     * Tells the user a run is waiting for Wi-Fi, with an action that lets it use
     * mobile data instead.
     */
    fun waitingForWifi(context: Context, config: DestinationConfig) {
        if (!canNotify(context)) return
        ensureChannels(context)
        // The destination id's hash is the request code, so each destination keeps its own
        // broadcast PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would overwrite the
        // earlier destination_id extra.
        val allow = PendingIntent.getBroadcast(
            context,
            config.id.hashCode(),
            Intent(context, BackupActionReceiver::class.java)
                .setAction("com.jalnevia.strata.action.BACKUP_USE_MOBILE_DATA")
                .putExtra("destination_id", config.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_RESULT)
            .setSmallIcon(R.drawable.ic_backup)
            .setContentTitle(context.getString(R.string.backup_waiting_wifi_title, config.label))
            .setContentText(context.getString(R.string.backup_waiting_wifi_body))
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .addAction(0, context.getString(R.string.backup_use_mobile_data), allow)
            .build()
        // Per destination: two waiting at once must not collapse into one entry.
        try {
            NotificationManagerCompat.from(context).notify(waitingId(config.id), notification)
        } catch (_: Throwable) {
        }
    }

    /**
     * Cancels by recomputing the id waitingForWifi posted under, so both must use waitingId.
     */
    fun clearWaiting(context: Context, destinationId: String) {
        try {
            NotificationManagerCompat.from(context).cancel(waitingId(destinationId))
        } catch (_: Throwable) {
        }
    }

    /**
     * Keeps the low eight bits of the hash, so ids run 4300 to 4555 even for negative hashes and
     * stay clear of 4100 and 4101; a hash of 0x1234 gives 0x34, id 4352.
     */
    private fun waitingId(destinationId: String) = ID_WAITING_BASE + (destinationId.hashCode() and 0xff)
}
