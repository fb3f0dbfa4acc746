/*
 * Posts the update flow's notifications, all through one private post step that checks the
 * notification permission, makes sure the channel exists, wraps the target intent in an immutable
 * PendingIntent and shows the result. Available, failed and installed share one id, so each
 * replaces whichever of them is showing; the install prompt uses its own id, so cancelReady can
 * remove it while a status notification stays up.
 */
package com.jalnevia.strata.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity

/**
 * The notifications of the update flow: available, ready to install, failed
 * and installed.
 */
object UpdateNotifications {

    /** Notification ids: one for the install prompt, one for everything else,
     *  so that the prompt can be cancelled on its own. */
    private const val ID_STATUS = 4_302
    /**
     * The notification id also serves as the PendingIntent request code in post, so the prompt's
     * intent and the status intent are kept apart.
     */
    private const val ID_READY = 4_301
    private const val CHANNEL = "strata_updates"

    /**
     * With an external URL the tap opens that address; with null, for example, the tap just brings
     * the app to the front.
     */
    fun available(context: Context, version: String, externalUrl: String?) {
        val open = externalUrl?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: openApp(context)
        post(
            context,
            ID_STATUS,
            context.getString(R.string.update_title, version),
            context.getString(R.string.update_available_text),
            open,
            urgent = false,
        )
    }

    /**
     * Confirm is the system's own install prompt intent, passed in from the install status
     * broadcast.
     */
    fun readyToInstall(context: Context, version: String, confirm: Intent) {
        post(
            context,
            ID_READY,
            context.getString(R.string.update_ready_title, version),
            context.getString(R.string.update_ready_text),
            confirm,
            urgent = true,
        )
    }

    /**
     * Reason is shown as given, both as the short text and as the expanded text.
     */
    fun failed(context: Context, version: String, reason: String) {
        post(
            context,
            ID_STATUS,
            context.getString(R.string.update_failed_title, version),
            reason,
            openApp(context),
            urgent = false,
        )
    }

    fun installed(context: Context, version: String) {
        post(
            context,
            ID_STATUS,
            context.getString(R.string.update_installed_title, version),
            context.getString(R.string.update_installed_text),
            openApp(context),
            urgent = false,
        )
    }

    /**
     * Clear a "ready to install" notification once nothing remains to install.
     */
    fun cancelReady(context: Context) {
        // Cancelling an id that is not showing is harmless, and any error is swallowed so callers
        // in a receiver never fail here.
        runCatching { NotificationManagerCompat.from(context).cancel(ID_READY) }
    }

    // ---------------------------------------------------------------------

    private fun openApp(context: Context): Intent =
        Intent(context, StrataActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

    /**
     * Urgent only sets the notification priority, which older Android versions use directly; from
     * Android 8 the channel's importance decides instead.
     */
    private fun post(context: Context, id: Int, title: String, text: String, target: Intent, urgent: Boolean) {

        // Check before creating the channel too: with the permission absent we do nothing.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Creating a channel that already exists does not reset settings the user changed, so
        // doing it on every post is fine.
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(
                CHANNEL,
                context.getString(R.string.update_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same id, so a tap
        // opens the newest target.
        val pending = PendingIntent.getActivity(
            context,
            id,
            target,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_cloud)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(if (urgent) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // notify() throws SecurityException if the runtime permission is revoked
        // between the check above and now.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }
}
