package com.jalnevia.strata.backup

import android.content.Context
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientFeatures
import java.io.File
import java.time.ZoneId
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Turns the configured destinations into WorkManager one-time [BackupWorker] requests —
 * each run knows which destination and set(s) it covers. Scheduled runs form a chain of
 * uniquely named one-time requests per destination, media runs are enqueued from the
 * MediaStore content-URI trigger observed by [MediaTriggerWorker], and [plan] decides
 * which of these mechanisms are kept and which are cancelled.
 */
object BackupScheduler {

    const val MANUAL = "strata-backup-now"
    const val TAG = "strata-backup"

    const val PERIODIC_PREFIX = "strata-backup-periodic-"
    const val MEDIA_RUN_PREFIX = "strata-backup-media-"

    /** Unique name prefix of each destination's scheduled run chain. */
    const val SCHEDULED_PREFIX = "strata-backup-scheduled-"
    const val MEDIA_TRIGGER = "strata-backup-media-trigger"
    private val applier: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "strata-backup-schedule").apply { isDaemon = true }
    }

    /**
     * Idle is only ever added, never explicitly cleared. Unmetered narrows the network requirement
     * from CONNECTED.
     */
    fun constraints(spec: ConstraintSpec): Constraints = Constraints.Builder()
        .setRequiredNetworkType(
            if (spec.unmetered) NetworkType.UNMETERED else NetworkType.CONNECTED,
        )
        .setRequiresCharging(spec.charging)
        .setRequiresBatteryNotLow(spec.batteryNotLow)
        .apply { if (spec.idle) setRequiresDeviceIdle(true) }
        .build()

    /**
     * A network-backed run's constraints: the scheduled tier when [requireCharging] is set,
     * otherwise the media tier.
     */
    fun networkConstraints(config: DestinationConfig, requireCharging: Boolean): Constraints =
        constraints(
            if (requireCharging) ScheduleMath.scheduledConstraints(config)
            else ScheduleMath.mediaConstraints(config),
        )

    /** Delay from [nowMs] until the next local [hour]:00, see [ScheduleMath.delayMs]. */
    fun delayUntilHour(
        nowMs: Long,
        hour: Int,
        calendar: Calendar = Calendar.getInstance(),
    ): Long = ScheduleMath.delayMs(nowMs, hour, calendar.timeZone.toZoneId())

    /** The per-destination media-stream predicate shared by [plan] and [runsFor]. */
    fun wantsMedia(config: DestinationConfig): Boolean =
        config.autoPhotos && "photos" in config.sets

    /**
     * The per-destination run predicate. A MEDIA run only covers destinations with media
     * mirroring on (and the requested one, if any); other runs cover the requested destination,
     * or every destination for a manual run, or the schedule-enabled ones otherwise.
     */
    fun runsFor(
        config: DestinationConfig,
        requested: String?,
        trigger: String,
    ): Boolean = if (trigger == "media") {
        // True only when the destination mirrors media and either no destination was requested or
        // this is the requested one.
        !(requested != null && config.id != requested || !wantsMedia(config))
    } else {
        // A requested destination always decides alone. With no request, a manual run covers every
        // destination and any other trigger covers only schedule-enabled ones.
        requested?.let { config.id == it } ?: if (trigger == "manual") true else config.scheduleEnabled
    }

    /**
     * The result of [plan]: unique work names to cancel, the scheduled destinations with their
     * resolved hour, and whether the media trigger should be armed.
     */
    data class SchedulePlan(
        val cancel: List<String>,
        val periodic: Map<DestinationConfig, Int>,
        val mediaTrigger: Boolean,
    )

    /**
     * The reconciliation as pure policy. Without the backup feature every backup mechanism is
     * cancelled and nothing is scheduled.
     */
    fun plan(configs: List<DestinationConfig>, features: ClientFeatures): SchedulePlan {
        /**
         * With backup off, every name any destination could own is cancelled, plus the shared
         * trigger and the global manual name.
         */
        if (!features.backup) {
            val cancel = configs.flatMap {
                listOf(
                    PERIODIC_PREFIX + it.id,
                    SCHEDULED_PREFIX + it.id,
                    MEDIA_RUN_PREFIX + it.id,
                    BackupWorkNames.manualName(it.id),
                )
            } + listOf(MEDIA_TRIGGER, MANUAL)
            return SchedulePlan(cancel, emptyMap(), false)
        }
        val cancel = ArrayList<String>()
        val periodic = LinkedHashMap<DestinationConfig, Int>()
        for (config in configs) {
            // A destination's media run is cancelled only when it no longer wants media, even if
            // its schedule is disabled.
            if (!wantsMedia(config)) cancel.add(MEDIA_RUN_PREFIX + config.id)
            // Both the periodic name and the scheduled chain go when scheduling is off, and no
            // hour is resolved.
            if (!config.scheduleEnabled) {
                cancel.add(PERIODIC_PREFIX + config.id)
                cancel.add(SCHEDULED_PREFIX + config.id)
                continue
            }
            // WhatsApp sets only count toward the hour when the feature is on. scheduleKey applies
            // the same filter so both agree on the hour.
            val sets = config.enabledSets()
                .filter { features.whatsapp || !WhatsAppPreset.isWhatsAppSet(it) }
            periodic[config] = WhatsAppPreset.scheduledHour(config.backupHour, sets)
        }
        /**
         * The trigger is shared, so it is cancelled only when no destination wants media.
         */
        val mediaTrigger = configs.any { wantsMedia(it) }
        if (!mediaTrigger) cancel.add(MEDIA_TRIGGER)
        return SchedulePlan(cancel, periodic, mediaTrigger)
    }

    fun apply(context: Context) {
        val applicationContext = context.applicationContext
        // The single daemon thread serialises concurrent applies. Any exception is swallowed, so a
        // failed apply leaves no trace here.
        applier.execute { runCatching { applyNow(applicationContext) } }
    }

    private fun applyNow(context: Context) {
        val wm = WorkManager.getInstance(context)
        val destinations = BackupConfigStore(context).destinations()
        val plan = plan(destinations, ClientConfigStore.current(context).features)
        // Cancellation runs before any scheduling, so a name is never cancelled after being
        // re-enqueued in the same apply.
        plan.cancel.forEach(wm::cancelUniqueWork)
        // Cancelled scheduled chains take their ledger entries with them.
        plan.cancel.filter { it.startsWith(SCHEDULED_PREFIX) }.forEach {
            // The ledger is keyed by destination id, recovered by stripping the chain prefix.
            runCatching { ledger(context).remove(it.removePrefix(SCHEDULED_PREFIX)) }
        }
        plan.periodic.forEach { (config, _) ->
            wm.cancelUniqueWork(PERIODIC_PREFIX + config.id)
            scheduleNext(context, config, fromRunningWork = false)
        }
        // KEEP leaves an already-armed trigger and its pending content observations in place.
        if (plan.mediaTrigger) armMediaTrigger(context, replace = false)
        BackupHealthWorker.schedule(
            context,
            destinations.isNotEmpty() && ClientConfigStore.current(context).features.backup,
        )
    }

    /** The states of every worker in one unique chain; empty when they cannot be read. */
    private fun states(wm: WorkManager, name: String): List<WorkInfo.State> = runCatching {
        // Blocks for up to 5 seconds. A timeout or failure yields an empty list, which decide sees
        // as neither running nor queued.
        wm.getWorkInfosForUniqueWork(name).get(5, TimeUnit.SECONDS).map { it.state }
    }.getOrDefault(emptyList())

    private fun ledger(context: Context) =
        ScheduledRunLedger(File(context.applicationContext.filesDir, "backup/schedule.json"))

    /** The hour, interval and constraint tier a scheduled run of [config] is planned with. */
    fun scheduleKey(context: Context, config: DestinationConfig): ScheduleKey {
        val features = ClientConfigStore.current(context).features
        val sets = config.enabledSets()
            .filter { features.whatsapp || !WhatsAppPreset.isWhatsAppSet(it) }
        return ScheduleKey(
            WhatsAppPreset.scheduledHour(config.backupHour, sets),
            config.intervalHours,
            ScheduleMath.scheduledConstraints(config),
        )
    }

    fun scheduledRequest(
        context: Context,
        config: DestinationConfig,
        nowMs: Long = System.currentTimeMillis(),
    ): OneTimeWorkRequest {
        val key = scheduleKey(context, config)
        return scheduledRequest(
            config = config,
            key = key,
            atMs = ScheduleMath.nextRunAt(
                nowMs,
                key.hour,
                key.intervalHours,
                ZoneId.systemDefault(),
            ),
            nowMs = nowMs,
        )
    }

    /**
     * The request for one scheduled slot. The initial delay is the time from now until
     * [atMs]; a slot already passed runs immediately.
     */
    private fun scheduledRequest(
        config: DestinationConfig,
        key: ScheduleKey,
        atMs: Long,
        nowMs: Long,
    ): OneTimeWorkRequest = OneTimeWorkRequest.Builder(BackupWorker::class.java)
        .setInitialDelay((atMs - nowMs).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        .setConstraints(constraints(key.constraints))
        .setInputData(
            Data.Builder()
                .put("destination_id", config.id)
                .put("trigger", "scheduled")
                .build(),
        )
        .apply { BackupWorkNames.scheduledTags(config.id).forEach { addTag(it) } }
        .build()

    /** The destination's newest whole run time from the history, or null when unavailable. */
    private fun lastWholeRun(context: Context, destinationId: String): Long? =
        runCatching {
            // The history is closed even when reading throws. Any failure becomes null.
            val history = BackupHistory(context)
            try {
                ScheduleMath.lastWholeRunAt(history.all(), destinationId)
            } finally {
                history.close()
            }
        }.getOrNull()

    /**
     * Keeps the scheduled chain going. From a running scheduled run the next slot is appended
     * behind it; otherwise [ScheduleMath.decide] weighs the chain's work states, the ledger and
     * the history, and only an enqueue decision replaces the chain.
     */
    fun scheduleNext(context: Context, config: DestinationConfig, fromRunningWork: Boolean) {
        val wm = WorkManager.getInstance(context)
        val name = SCHEDULED_PREFIX + config.id
        val key = scheduleKey(context, config)
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        if (fromRunningWork) {
            // Appending behind the still-running scheduled run keeps the chain alive. REPLACE here
            // would cancel the very worker that is calling this.
            val atMs = ScheduleMath.nextRunAt(now, key.hour, key.intervalHours, zone)
            wm.enqueueUniqueWork(
                name,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                scheduledRequest(config, key, atMs, now),
            )
            // Ledger writes are best-effort.
            runCatching {
                ledger(context).put(config.id, ScheduledRun(key.encode(), atMs))
            }
            return
        }
        val states = states(wm, name)
        val decision = ScheduleMath.decide(
            now,
            key,
            zone,
            states.contains(WorkInfo.State.RUNNING),
            states.any {
                it == WorkInfo.State.ENQUEUED || it == WorkInfo.State.BLOCKED
            },
            runCatching { ledger(context).get(config.id) }.getOrNull(),
            lastWholeRun(context, config.id),
        )
        // Any decision other than Enqueue leaves both the chain and the ledger entry untouched.
        if (decision !is ScheduleDecision.Enqueue) return
        // REPLACE drops whatever the chain still holds, so the ledger below always describes the
        // one queued slot.
        wm.enqueueUniqueWork(
            name,
            ExistingWorkPolicy.REPLACE,
            scheduledRequest(config, key, decision.atMs, now),
        )
        runCatching { ledger(context).put(config.id, ScheduledRun(key.encode(), decision.atMs)) }
    }

    /**
     * Enqueue one photos-only run from the content-URI trigger, unless one is already queued
     * for the destination. A new run is appended behind a running one.
     */
    fun enqueueMediaRun(context: Context, config: DestinationConfig) {
        val wm = WorkManager.getInstance(context)
        val name = MEDIA_RUN_PREFIX + config.id
        // Only ENQUEUED or BLOCKED work counts as queued. A merely RUNNING media run does not
        // suppress a new one, which is then appended behind it.
        val queued = states(wm, name).any {
            it == WorkInfo.State.ENQUEUED || it == WorkInfo.State.BLOCKED
        }
        if (queued) return
        val request = OneTimeWorkRequest.Builder(BackupWorker::class.java)
            .setInputData(
                Data.Builder()
                    .put("destination_id", config.id)
                    .put("trigger", "media")
                    .put("sets", arrayOf("photos"))
                    .build(),
            )
            .setConstraints(constraints(ScheduleMath.mediaConstraints(config)))
            .apply { BackupWorkNames.mediaTags(config.id).forEach { addTag(it) } }
            .build()
        // APPEND_OR_REPLACE appends behind running work and replaces a chain whose last run failed
        // or was cancelled.
        wm.enqueueUniqueWork(name, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /**
     * Removes every per-destination name. The shared media trigger is left alone because other
     * destinations may still need it.
     */
    fun cancel(context: Context, destinationId: String) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(PERIODIC_PREFIX + destinationId)
        wm.cancelUniqueWork(SCHEDULED_PREFIX + destinationId)
        wm.cancelUniqueWork(MEDIA_RUN_PREFIX + destinationId)
        wm.cancelUniqueWork(BackupWorkNames.manualName(destinationId))
        // The destination's scheduled ledger entry goes with its work.
        runCatching { ledger(context).remove(destinationId) }
    }

    fun armMediaTrigger(context: Context, replace: Boolean) {
        // Fires after 30 s without further image or video changes (descendants included), and at
        // most 10 min after the first change. Being one-time, it fires once and needs arming again
        // to keep observing.
        val constraints = Constraints.Builder()
            .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
            .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            .setTriggerContentUpdateDelay(30, TimeUnit.SECONDS)
            .setTriggerContentMaxDelay(10, TimeUnit.MINUTES)
            .build()
        val request = OneTimeWorkRequest.Builder(MediaTriggerWorker::class.java)
            .setConstraints(constraints)
            .addTag(TAG)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            MEDIA_TRIGGER,
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
