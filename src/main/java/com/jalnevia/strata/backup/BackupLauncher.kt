package com.jalnevia.strata.backup

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.jalnevia.strata.data.ClientConfigStore
import java.util.concurrent.TimeUnit

/** Queues manual backup runs, one per planned destination. */
object BackupLauncher {
    /** Tag applied to every manual run, so status and cancellation can find them all. */
    const val TAG_MANUAL = "strata-backup-manual"
    const val ACTION_OPEN_BACKUP = "com.jalnevia.strata.action.OPEN_BACKUP"
    const val ACTION_BACKUP_NOW = "com.jalnevia.strata.action.BACKUP_NOW"

    /**
     * Queue a run now and report a boolean: true when at least one destination was
     * handled and none of them was not set up.
     */
    fun runNow(context: Context, destinationId: String? = null): Boolean =
        runNowDetailed(context, destinationId)
            .let { outcomes -> outcomes.isNotEmpty() && outcomes.values.none { it == ManualRunOutcome.NOT_SET_UP } }

    /**
     * Always returns at least one entry. When the backup feature is off or nothing is planned, the
     * key is destinationId, or "" when it is null.
     */
    fun runNowDetailed(context: Context, destinationId: String? = null,
                       useMobileData: Boolean = false): Map<String, ManualRunOutcome> {
        val app = context.applicationContext
        if (!ClientConfigStore.current(app).features.backup) return mapOf((destinationId ?: "") to
            ManualRunOutcome.NOT_SET_UP)
        val configs = BackupConfigStore(app).destinations()
        // Decide what to do from the run plan, one outcome per planned run.
        val runs = ManualRunPolicy.plan(configs, destinationId, useMobileData)
        if (runs.isEmpty()) return mapOf((destinationId ?: "") to ManualRunOutcome.NOT_SET_UP)
        val wm = WorkManager.getInstance(app)
        // Read once and applied to every run in this call.
        val onWifi = onUnmeteredNetwork(app)
        val result = mutableMapOf<String, ManualRunOutcome>()

        for (run in runs) {
            // A run is pending if its unique work has anything unfinished.
            val pending = try {
                wm.getWorkInfosForUniqueWork(run.uniqueName).get(2, TimeUnit.SECONDS)
                    .any { !it.state.isFinished }
            } catch (_: Throwable) {
                false
            }
            // With the mobile-data override, pending work is ignored, so the run is never
            // ALREADY_QUEUED and REPLACE below swaps it out.
            val outcome = ManualRunPolicy.outcome(run, pending && !useMobileData, onWifi)
            result[run.destinationId] = outcome

            // A run already queued is left alone.
            if (outcome == ManualRunOutcome.ALREADY_QUEUED) continue

            val data = Data.Builder()
                .putString("trigger", "manual")
                .putString("destination_id", run.destinationId)
                .putBoolean("use_mobile_data", run.useMobileData)
                .build()
            // BackupWorker reads these input keys, so their names must stay in step with it.
            val req = OneTimeWorkRequest.Builder(BackupWorker::class.java)
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            if (run.unmetered) NetworkType.UNMETERED else NetworkType.CONNECTED,
                        )
                        .build(),
                )
                // RUN_AS_NON_EXPEDITED falls back to a normal request rather than failing
                // this if expedited quota runs out.
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .apply { for (tag in BackupWorkNames.manualTags(run.destinationId)) addTag(tag) }
                .build()

            // A mobile-data override replaces pending work; otherwise existing work is kept.
            wm.enqueueUniqueWork(
                run.uniqueName,
                if (useMobileData) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                req,
            )

            // Tell the user the run is waiting for Wi-Fi.
            if (outcome == ManualRunOutcome.WAITING_FOR_WIFI) {
                // Only destinations still in configs get the notice; an id with no config is
                // skipped silently.
                configs.firstOrNull { it.id == run.destinationId }
                    ?.let { BackupNotifications.waitingForWifi(app, it) }
            }
        }
        return result
    }

    /** Whether the active network is unmetered; false when there is none or its capabilities are unknown. */
    private fun onUnmeteredNetwork(context: Context): Boolean {
        // Checks the current network only; a run queued as CONNECTED can still start later on a
        // metered one.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
}
