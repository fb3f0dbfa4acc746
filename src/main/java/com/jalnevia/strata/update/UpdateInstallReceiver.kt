package com.jalnevia.strata.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.jalnevia.strata.data.AppSettings

/**
 * Carries the result of commit().
 *
 *   -1 PENDING_USER_ACTION   Android is asking the user to continue.
 *    0 SUCCESS               replaced in place.
 *    3 ABORTED               the user cancelled the confirmation dialogue.
 *    else                    an install was attempted and failed.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        when (intent.action) {

            ApkInstaller.ACTION_STATUS -> onStatus(context, intent)

            // Fired in the new copy once this app has been replaced.
            Intent.ACTION_MY_PACKAGE_REPLACED -> {

                // No version is kept: every download, finished or partial, is deleted once the
                // replacement has happened.
                UpdateFiles(context).clear()

                // Close any "ready to install" notification of ours.
                UpdateNotifications.cancelReady(context)
                UpdateNotifications.installed(context, "1.7.0")
            }
        }
    }

    private fun onStatus(context: Context, intent: Intent) {
        // A missing status is treated as a failure and lands in the else branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE,
        )
        // 0 when the extra is missing; that value is then what gets recorded on failure.
        val version = intent.getIntExtra(ApkInstaller.EXTRA_VERSION_CODE, 0)
        val name = intent.getStringExtra(ApkInstaller.EXTRA_VERSION_NAME).orEmpty()

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system knows which dialogue to show. Do not draw a confirm
                // button of our own over the top of it.
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT) as? Intent
                } ?: return

                // Launching from a receiver needs a new task, and the launch may
                // not succeed, so also post a notification that opens the prompt.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(confirm) }
                UpdateNotifications.readyToInstall(context, name, confirm)
            }

            // The APK is no longer needed once installed.
            PackageInstaller.STATUS_SUCCESS -> {
                UpdateFiles(context).clear()
            }

            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // The user dismissed the dialogue: not a failure.
                UpdateNotifications.cancelReady(context)
            }

            else -> {
                // The version is recorded before its files are deleted.
                AppSettings(context).failedUpdateVersionCode = version

                UpdateFiles(context).clear()

                // The system's message is preferred; otherwise the raw status number is shown.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "status $status"
                UpdateNotifications.failed(context, name, msg)
            }
        }
    }
}
