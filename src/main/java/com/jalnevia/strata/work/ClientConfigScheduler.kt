package com.jalnevia.strata.work

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.backup.BackupScheduler
import com.jalnevia.strata.data.ClientConfig
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientNotice

import java.util.concurrent.TimeUnit

/**
 * Wires the remote config into the background scheduler and the notice channel.
 *
 * Two jobs:
 *  - [schedule] enqueues an immediate fetch and re-runs it every 6 h.
 *  - [apply] reacts to a freshly-merged [ClientConfig]: it re-states the backup
 *    schedule and posts the critical [ClientNotice]s handed out by the store as
 *    plain Android notifications.
 */
object ClientConfigScheduler {

    /**
     * Unique work names. The one-off and periodic requests need different names so that replacing
     * one never touches the other.
     */
    const val PERIODIC = "strata-client-config"
    const val NOW = "strata-client-config-now"
    const val CHANNEL_NOTICES = "strata_notices"
    private const val NOTICE_ID_BASE = 4200

    /**
     * Shared by both requests, so neither fetch starts until a connected network is available.
     */
    private val network = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /** Enqueue an immediate fetch + a re-fetch every 6 h. */
    fun schedule(context: Context) {
        val wm = WorkManager.getInstance(context)
        // REPLACE drops any pending immediate fetch, so repeated calls leave at most one queued.
        wm.enqueueUniqueWork(
            NOW,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ClientConfigWorker>().setConstraints(network).build(),
        )
        // KEEP leaves an existing periodic request alone, so calling this on every start does not
        // restart the 6 h cycle.
        wm.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ClientConfigWorker>(6, TimeUnit.HOURS)
                .setConstraints(network)
                .build(),
        )
    }

    /**
     * Apply a fresh config locally: re-state the backup schedule, and surface the
     * critical notices the store hands out. A failure to re-state the schedule is
     * ignored.
     */
    fun apply(context: Context, config: ClientConfig) {
        // Runs before the permission check, so the backup schedule is re-stated even when notices
        // cannot be posted.
        runCatching { BackupScheduler.apply(context) }
        val store = ClientConfigStore.forContext(context)
        // Checked before takeNotices, so the store is never asked for notices that could not be
        // shown.
        if (!canNotify(context)) return
        val fresh = store.takeNotices(config) { it.isCritical }
        for (notice in fresh) notify(context, notice)
    }

    /**
     * Below Android 13 there is no runtime notification permission, so posting is always allowed.
     */
    private fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    private fun notify(context: Context, notice: ClientNotice) {
        // From Android 8 a notification needs an existing channel. Re-creating one with the same
        // id is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_NOTICES,
                        context.getString(R.string.notice_channel),
                        NotificationManager.IMPORTANCE_HIGH,
                    ),
                )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means all notices share one PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, StrataActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, CHANNEL_NOTICES)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(context.getString(R.string.notice_title))
            .setContentText(notice.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notice.text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // Ids fall in 4200..4455. Notices whose hashes share a low byte reuse a slot and replace
        // each other. A failed post is dropped without stopping the loop.
        runCatching {
            // Stable id derived from the low byte of the notice id's hash.
            NotificationManagerCompat.from(context)
                .notify(NOTICE_ID_BASE + (notice.id.hashCode() and 0xFF), n)
        }
    }
}
