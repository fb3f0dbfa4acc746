package com.jalnevia.strata.backup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs a waiting backup over mobile data once the user approves it.
 */
class BackupActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_USE_MOBILE_DATA) return
        // Without a destination id there is nothing to run, so the intent is ignored.
        val destinationId = intent.getStringExtra("destination_id") ?: return
        BackupNotifications.clearWaiting(context, destinationId)
        // goAsync keeps the broadcast alive while the backup runs off the main thread. finish must
        // always be called, hence the finally.
        val pending = goAsync()
        Thread {
            try {
                // true: mobile data is allowed for this run
                BackupLauncher.runNowDetailed(context, destinationId, true)
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        const val ACTION_USE_MOBILE_DATA = "com.jalnevia.strata.action.BACKUP_USE_MOBILE_DATA"
    }
}
