package com.jalnevia.strata.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.jalnevia.strata.R
import com.jalnevia.strata.data.ClientConfigStore

/**
 * Runs one backup per destination that the trigger pulls in.
 *
 * The sequencing decisions live in [BackupRunLoop]; this class is the adapter — it hands it the
 * [BackupRunner] and turns its answers into notifications, [BackupHistory] rows, status surface
 * refreshes, a foreground declaration and the follow-on schedule.
 *
 * Every surface poke (notification, status, schedule) is individually wrapped: a failing one must
 * never abort the backup it was announcing.
 */
class BackupWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    /**
     * A missing trigger is treated as scheduled.
     */
    private val trigger: String get() = inputData.getString(KEY_TRIGGER) ?: TRIGGER_SCHEDULED

    /**
     * This is per worker instance, so the throttle is shared by every destination run in one
     * doWork.
     */
    private var lastProgressAt = 0L

    /**
     * A generic title with no progress, since no destination is chosen yet.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        BackupNotifications.progress(applicationContext, applicationContext.getString(R.string.backup_title), null)

    override suspend fun doWork(): Result {
        // Backup can be switched off by the client config.
        if (!ClientConfigStore.current(applicationContext).features.backup) return Result.success()

        val store = BackupConfigStore(applicationContext)
        val target = inputData.getString(KEY_DESTINATION)
        // This is null when the key is absent and goes to the runner unchanged.
        val onlySets = inputData.getStringArray(KEY_SETS)?.toSet()
        val runs = store.destinations().filter { BackupScheduler.runsFor(it, target, trigger) }
        if (runs.isEmpty()) return Result.success()

        // Manual runs always go to the foreground; other runs only when the app is not battery-restricted.
        val foreground = trigger == TRIGGER_MANUAL || BatteryGuidance.isUnrestricted(applicationContext)
        val runner = BackupRunner(applicationContext)

        val loop = BackupRunLoop(
            trigger = trigger,
            runOne = { config -> runOne(runner, config, onlySets, foreground) },
            onUnavailable = { config, _ -> unavailable(config) },
            recordFailure = { config, error, startedAt -> recordFailure(config, error, startedAt) },
            scheduleNext = { config -> scheduleSuccessor(store, config) },
        )
        val retry = try {
            // runAttemptCount is WorkManager's count of earlier attempts of this work, starting at
            // 0. The loop compares it with MAX_ATTEMPTS.
            loop.run(runs, runAttemptCount, MAX_ATTEMPTS)
        } finally {
            // Progress is cleared and the status surfaces refreshed whether the run completed or not.
            runCatching { BackupStatusSurfaces.clearProgress(applicationContext) }
            runCatching { BackupStatusSurfaces.refresh(applicationContext) }
        }
        // A retry reruns the whole worker, so the destination list is filtered again on the next
        // attempt.
        return if (retry) Result.retry() else Result.success()
    }

    /** Runs one destination and tells the loop whether it should be retried. */
    private suspend fun runOne(
        runner: BackupRunner,
        config: DestinationConfig,
        onlySets: Set<String>?,
        foreground: Boolean,
    ): Boolean {
        // A manual run answers any waiting prompt for this destination.
        if (trigger == TRIGGER_MANUAL) BackupNotifications.clearWaiting(applicationContext, config.id)

        // A failed foreground declaration does not stop the run.
        if (foreground) runCatching {
            // This is declared per destination so the notification carries that destination's
            // label.
            setForeground(BackupNotifications.progress(applicationContext, config.label, null))
        }

        runner.run(config.id, trigger, onlySets) { progress -> publish(config, progress, foreground) }

        // The outcome comes from the latest history row, not from run's return value. If the row
        // can't be read, there is no notification and no retry.
        val last = runCatching { BackupHistory(applicationContext).lastFor(config.id) }.getOrNull()
        // A finished run is notified when the user asked for it, or when it did not complete.
        if (last != null && (trigger == TRIGGER_MANUAL || last.status != "complete")) {
            runCatching { BackupNotifications.result(applicationContext, last) }
        }
        // A complete run to a Strata destination queues the space-freeing worker.
        if (last?.status == "complete" && config.isStrata) {
            runCatching { KeepSpaceFreeWorker.enqueue(applicationContext) }
        }

        // A null row falls to false, so the destination is not retried.
        return when {
            // An interrupted run asks to be retried.
            last?.status == "interrupted" -> true
            // A failed automatic run is retried; a manual run is told, not retried.
            last?.status == "failed" && trigger != TRIGGER_MANUAL -> true
            else -> false
        }
    }

    /** Handles a destination that is not available. */
    private fun unavailable(config: DestinationConfig): Boolean {
        // If history can't be read, last is null. A manual run then posts nothing, and an
        // automatic run still goes to the health check.
        val last = runCatching { BackupHistory(applicationContext).lastFor(config.id) }.getOrNull()
        // A manual run only reports the last result.
        if (trigger == TRIGGER_MANUAL) {
            runCatching { last?.let { BackupNotifications.result(applicationContext, it) } }
            return false
        }
        // A refused identity is not waited for.
        if (last?.firstErrorCode == "identity") return false
        // Otherwise let the health check look at it now.
        runCatching { BackupHealthWorker.checkNow(applicationContext) }
        // Returning true asks the loop to retry this destination.
        return true
    }

    /** One failure, one history row, one notification. */
    private fun recordFailure(config: DestinationConfig, error: Throwable, startedAt: Long) {
        val run = BackupRunLoop.failureRecord(config, trigger, startedAt, System.currentTimeMillis(), error)
        // The row is written before the notification, and only the notification is guarded.
        BackupHistory(applicationContext).add(run)
        runCatching { BackupNotifications.result(applicationContext, run) }
    }

    /** Schedules the next run of the destination that just ran. */
    private fun scheduleSuccessor(store: BackupConfigStore, started: DestinationConfig) {
        // Re-read rather than carry this run's specs: the user may have edited the schedule mid-run,
        // and re-enqueuing with a stale copy would silently overwrite their change. If the read fails,
        // the started copy is used.
        val current = runCatching { store.destinations() }.getOrNull()
            ?.let { list -> list.firstOrNull { it.id == started.id } ?: return }
            ?: started
        // A destination removed mid-run never gets this far: the lookup above returns from this
        // method, so nothing is scheduled for it.
        if (!current.scheduleEnabled) return
        // The feature flag is checked again because the client config may have changed while the
        // run was in progress.
        if (!ClientConfigStore.current(applicationContext).features.backup) return
        BackupScheduler.scheduleNext(applicationContext, current, fromRunningWork = true)
    }

    /**
     * Publishes progress to the work's state, the status surfaces and, in the foreground, the
     * notification. While backing up, updates come at most once per [PROGRESS_INTERVAL_MS].
     */
    private fun publish(config: DestinationConfig, progress: BackupProgress, foreground: Boolean) {
        val now = System.currentTimeMillis()
        // Only BACKING_UP updates are throttled; phase changes always publish. lastProgressAt
        // starts at 0, so the first update always passes. With updates at 1000 and 1400 ms while
        // backing up, the second is dropped.
        if (now - lastProgressAt < PROGRESS_INTERVAL_MS && progress.phase == BackupProgress.Phase.BACKING_UP) return
        lastProgressAt = now

        setProgressAsync(
            Data.Builder()
                .put(PROGRESS_DESTINATION, config.id)
                .put(PROGRESS_PHASE, progress.phase.name)
                .put(PROGRESS_FILES_DONE, progress.filesDone)
                .put(PROGRESS_FILES_TOTAL, progress.filesTotal)
                .put(PROGRESS_BYTES_DONE, progress.bytesDone)
                .put(PROGRESS_BYTES_TOTAL, progress.bytesTotal)
                .put(PROGRESS_UPLOADED, progress.uploadedBytes)
                .build(),
        )

        // toInt truncates, so a fraction of 0.999 shows as 99.
        BackupStatusSurfaces.publishProgress(applicationContext, config.id, (progress.fraction * 100).toInt(), now)
        if (foreground) runCatching {
            // publish runs inside the runner's callback and is not suspending, so the async form
            // is used.
            setForegroundAsync(BackupNotifications.progress(applicationContext, config.label, progress))
        }
    }

    companion object {
        const val KEY_TRIGGER = "trigger"
        const val KEY_DESTINATION = "destination_id"
        const val KEY_SETS = "sets"
        const val KEY_USE_MOBILE_DATA = "use_mobile_data"

        const val PROGRESS_DESTINATION = "p_destination"
        const val PROGRESS_PHASE = "p_phase"
        const val PROGRESS_FILES_DONE = "p_files_done"
        const val PROGRESS_FILES_TOTAL = "p_files_total"
        const val PROGRESS_BYTES_DONE = "p_bytes_done"
        const val PROGRESS_BYTES_TOTAL = "p_bytes_total"
        const val PROGRESS_UPLOADED = "p_uploaded"

        const val TRIGGER_MANUAL = "manual"
        const val TRIGGER_SCHEDULED = "scheduled"
        const val TRIGGER_MEDIA = "media"

        /** Minimum gap between progress updates while backing up. */
        private const val PROGRESS_INTERVAL_MS = 1_000L

        /** Attempt limit handed to [BackupRunLoop]. */
        private const val MAX_ATTEMPTS = 6
    }
}
