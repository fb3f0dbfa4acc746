/*
 * Builds and posts upload notifications on one low-importance channel: an ongoing progress notice,
 * a saved notice and a failure notice. Each takes a caller-chosen id, so posting again with that
 * id replaces the earlier notice. All three go through one helper that creates the channel first
 * and skips posting when notifications are off or permission is denied.
 */
package com.jalnevia.strata.provider

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jalnevia.strata.R

// Notifications for upload progress and outcomes, posted on a low-importance channel.
object TransferNotifications {
    /**
     * Channel id used by every notification here; changing it makes a fresh channel.
     */
    const val CHANNEL = "strata_uploads"

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is returned early, so repeated calls cost only a lookup.
        if (manager.getNotificationChannel(CHANNEL) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.provider_channel_uploads),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = context.getString(R.string.provider_channel_uploads_body) },
        )
    }

    /**
     * Percent is sent*100/total, so 512 of 2048 bytes gives 25; setOnlyAlertOnce keeps repeated
     * updates silent.
     */
    fun build(context: Context, name: String, sent: Long, total: Long): Notification =
        NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_upload)
        .setContentTitle(context.getString(R.string.provider_uploading, name))
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        // An unknown total shows an indeterminate bar.
        .setProgress(100, if (total > 0) (sent * 100 / total).toInt() else 0, total <= 0)
        .build()

    fun progress(context: Context, id: Int, name: String, sent: Long, total: Long) {
        // Calling again with the same id updates the progress notice in place.
        post(context, id) { build(context, name, sent, total) }
    }

    /**
     * The title uses the final file name, with the renamed wording when renamed is true; an empty
     * parent path shows the drive-root label instead.
     */
    fun done(context: Context, id: Int, path: String, renamed: Boolean) {
        post(context, id) {
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_check_circle)
                .setContentTitle(
                    context.getString(
                        if (renamed) R.string.provider_saved_as else R.string.provider_saved,
                        DocumentIds.nameOf(path),
                    ),
                )
                .setContentText(DocumentIds.parentPath(path).ifEmpty { context.getString(R.string.drive_root) })
                .setAutoCancel(true)
                .build()
        }
    }

    fun failed(context: Context, id: Int, name: String, reason: String) {
        post(context, id) {
            // The reason appears as the collapsed text and in full when expanded.
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_info)
                .setContentTitle(context.getString(R.string.provider_upload_failed, name))
                .setContentText(reason)
                .setStyle(NotificationCompat.BigTextStyle().bigText(reason))
                .setAutoCancel(true)
                .build()
        }
    }

    // Posts only while notifications are enabled; posting is best effort.
    private fun post(
        context: Context,
        id: Int,
        build: () -> Notification,
    ) {
        // Ensuring the channel here means callers need not call ensureChannel beforehand.
        ensureChannel(context)
        val manager = NotificationManagerCompat.from(context)
        // Returning here skips the build lambda entirely while notifications are off.
        if (!manager.areNotificationsEnabled()) return
        try {
            manager.notify(id, build())
        } catch (denied: SecurityException) {
            // A denied notification permission is ignored.
        }
    }
}
