package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.R
import com.jalnevia.strata.backup.BackupSets
import com.jalnevia.strata.backup.BackupWorkNames
import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.MediaAccessLevel
import com.jalnevia.strata.backup.SnapshotIds
import com.jalnevia.strata.data.DeviceHealth

/**
 * Turns the user's backup state into everything the dashboard screen draws — pure Kotlin, no
 * Android in sight. It combines three sources:
 *
 *  1. the server's storage usage ([DashboardInput.usage]);
 *  2. the backup summary ([DashboardInput.summary]) — this phone's slice carries a `health`
 *     verdict, which may be `storage_full` when a destination is out of space;
 *  3. local WorkManager state ([LocalFacts]) — the fallback when the server has nothing to say.
 *
 * Timestamps of snapshots are parsed from their `finished_at`, falling back to `started_at`.
 */
object DashboardPresenter {

    /** Overall health verdicts shown in the header. */
    const val HEALTH_OK = "ok"
    const val HEALTH_STALE = "stale"
    const val HEALTH_FAILING = "failing"
    const val HEALTH_NEVER = "never"
    const val HEALTH_RUNNING = "running"
    const val HEALTH_OVERDUE = "overdue"
    const val HEALTH_STORAGE_FULL = "storage_full"

    /**
     * One day is 86,400,000 ms.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    fun present(input: DashboardInput): DashboardState {
        val summary = input.summary
        // This is null when the summary is missing or does not list this phone.
        val me = summary?.devices?.find { it.deviceId == input.myDeviceId }
        val progress = progress(input.works)
        val strata = input.local.destinations.find { it.isStrata }
        val nextRuns = nextRuns(input.works, input.local.destinations)
        return DashboardState(
            header = header(input, me, progress),
            categories = categories(input, me, strata),
            nextBackup = nextBackupText(input.local.destinations, nextRuns),
            nextRuns = nextRuns,
            progress = progress,
            quota = quota(input),
            devices = devices(input),
            // Photo access limited to selected items while a destination backs up the
            // `photos` set: the dashboard points out the remedy inline.
            partialPhotos = input.local.photoAccess == MediaAccessLevel.PARTIAL &&
                input.local.destinations.any { it.sets.contains("photos") },
            fallback = input.summary == null,
        )
    }

    /** The single header verdict, worst first. */
    fun header(
        input: DashboardInput,
        me: DeviceHealth?,
        progress: ProgressRow?,
    ): HealthHeader {
        // This falls back to the local record both when the server has no last success and when
        // its timestamp fails to parse.
        val lastOk = me?.lastSuccess
            ?.let { SnapshotIds.parseIso(it.finishedAt ?: it.startedAt) }
            ?: localLastSuccess(input.local)
        // A full or over-limit quota from the usage data outranks everything below a running backup.
        val quotaBlocks = input.usage?.state == "full" || input.usage?.state == "over"
        // A destination out of space: either this phone's reported `health`, or, with no
        // report for this phone, the local effective state of the most recent run.
        val runStorageFull = input.local.lastRun.values
            .maxByOrNull { it.startedAt }
            ?.effectiveState == "storage_full"
        // Running is live truth and outranks everything; otherwise the reported verdict, or
        // one derived from local facts when this phone has no report.
        val health = when {
            // A live backup outranks every other verdict. Next come a blocking quota or a full
            // destination, then the server's verdict for this phone, and only with no report for
            // this phone the local derivation. Reordering these branches changes which verdict
            // wins.
            progress != null -> HEALTH_RUNNING
            quotaBlocks || me?.health == HEALTH_STORAGE_FULL ||
                (me == null && runStorageFull) -> HEALTH_STORAGE_FULL
            // A report without a `health` value still yields a verdict: `never` without a last
            // success, `ok` with one.
            me != null -> me.health ?: if (me.lastSuccess == null) HEALTH_NEVER else HEALTH_OK
            else -> localHealth(input, lastOk)
        }
        val last = lastOk?.let { RelTime(it) }
        return when (health) {
            HEALTH_NEVER -> HealthHeader(health, UiText(R.string.dash_health_never), null, Tone.INFO)
            HEALTH_STORAGE_FULL -> HealthHeader(
                health,
                UiText(R.string.dash_health_storage_full),
                UiText(R.string.dash_health_storage_full_detail),
                Tone.ERROR,
            )
            HEALTH_OVERDUE -> HealthHeader(
                health,
                UiText(R.string.dash_health_overdue),
                lastOk?.let { UiText(R.string.dash_overdue_days, listOf(((input.nowMs - it) / DAY_MS).toInt().coerceAtLeast(1))) },
                Tone.WARNING,
            )
            HEALTH_STALE -> HealthHeader(
                health,
                UiText(R.string.dash_health_stale),
                last?.let { UiText(R.string.dash_last_success, listOf(it)) },
                Tone.WARNING,
            )
            HEALTH_FAILING -> HealthHeader(
                health,
                UiText(R.string.dash_health_failing),
                me?.lastAttempt?.let { run ->
                    SnapshotIds.parseIso(run.finishedAt ?: run.startedAt)
                        ?.let { UiText(R.string.dash_last_attempt, listOf(RelTime(it))) }
                },
                Tone.ERROR,
            )
            HEALTH_RUNNING -> HealthHeader(
                health,
                UiText(R.string.dash_health_running),
                last?.let { UiText(R.string.dash_last_success, listOf(it)) },
                Tone.INFO,
            )
            else -> HealthHeader(
                HEALTH_OK,
                UiText(R.string.dash_health_ok),
                last?.let { UiText(R.string.dash_last_success, listOf(it)) },
                Tone.OK,
            )
        }
    }

    /**
     * A stored finish time of 0 counts as no success.
     */
    private fun localLastSuccess(local: LocalFacts): Long? =
        local.lastSuccess.values.maxOfOrNull { it.finishedAt }.takeIf { it != null && it > 0L }

    /**
     * Health from local facts: `never` when there is no destination or no success yet;
     * `overdue` when more than two of the shortest scheduled interval have passed since the
     * last success; `ok` otherwise.
     */
    fun localHealth(input: DashboardInput, lastSuccessAt: Long?): String {
        val scheduled = input.local.destinations.filter { it.scheduleEnabled }
        // The destination and success checks come before the interval. With no destinations the
        // result is `never`, even though `scheduled` is then empty.
        if (input.local.destinations.isEmpty() || lastSuccessAt == null) return HEALTH_NEVER
        // With no scheduled destination, nothing can be overdue. For example, shortest interval 24
        // h gives 86,400,000 ms, so `overdue` starts after 48 h without success.
        val intervalMs = scheduled.minOfOrNull { it.intervalHours }?.let { it * 3_600_000L } ?: return HEALTH_OK
        return if (input.nowMs > lastSuccessAt + 2 * intervalMs) HEALTH_OVERDUE else HEALTH_OK
    }

    /**
     * Per-set rows: the server's per-set states for this phone when present; otherwise the
     * sets of this phone's last successful (or last) snapshot; otherwise the local success
     * record of the Strata destination, or the most recent local success record.
     */
    fun categories(
        input: DashboardInput,
        me: DeviceHealth?,
        strata: DestinationConfig?,
    ): List<CategoryRow> {
        if (me != null && me.sets.isNotEmpty()) {
            return me.sets.map { set ->
                CategoryRow(
                    set = set.name,
                    label = set.label ?: BackupSets.label(set.name),
                    files = set.files,
                    bytes = set.bytes,
                    lastSuccessAt = set.lastSuccessAt,
                    error = set.lastErrorMessage ?: set.lastErrorCode,
                )
            }.sortedBy { order(it.set) }
        }
        // The last successful snapshot is preferred, and the last snapshot of any outcome is used
        // only without one.
        val snapshot = me?.lastSuccess ?: me?.lastSnapshot
        if (snapshot != null && snapshot.sets.isNotEmpty()) {
            val snapshotAt = SnapshotIds.parseIso(snapshot.finishedAt ?: snapshot.startedAt)
            return snapshot.sets.map { set ->
                CategoryRow(
                    set = set.name,
                    label = BackupSets.label(set.name),
                    files = set.files,
                    bytes = set.bytes,
                    lastSuccessAt = snapshotAt,
                    error = null,
                )
            }.sortedBy { order(it.set) }
        }
        // No snapshot sets: local success records — Strata's own, else the most recent one.
        val record = strata?.let { input.local.lastSuccess[it.id] }
            ?: input.local.lastSuccess.values.maxByOrNull { it.finishedAt }
            ?: return emptyList()
        // Every row shares the record's single finish time.
        return record.sets.map { set ->
            CategoryRow(
                set = set.name,
                label = BackupSets.label(set.name),
                files = set.files,
                bytes = set.bytes,
                lastSuccessAt = record.finishedAt,
                error = null,
            )
        }.sortedBy { order(it.set) }
    }

    /** Position in the fixed set order; sets outside it come last. */
    internal fun order(set: String): Int =
        BackupSets.FIXED.indexOf(set).let { if (it < 0) BackupSets.FIXED.size else it }

    /**
     * Per-destination next-run times: the earliest ENQUEUED scheduled instance per
     * destination tag.
     */
    fun nextRuns(works: List<WorkSnapshot>, destinations: List<DestinationConfig>): Map<String, Long> {
        val out = mutableMapOf<String, Long>()
        for (destination in destinations) {
            val tag = BackupWorkNames.destinationTag(destination.id)
            // Both the scheduled tag and this destination's tag must be present. Instances without
            // a next-run time are skipped.
            val next = works
                .filter { it.state == "ENQUEUED" && it.tags.contains("strata-backup-scheduled") && it.tags.contains(tag) }
                .mapNotNull { it.nextRunAtMs }
                .minOrNull()
            // A destination with no enqueued scheduled instance is absent from the map.
            if (next != null) out[destination.id] = next
        }
        return out
    }

    fun nextBackupText(destinations: List<DestinationConfig>, nextRuns: Map<String, Long>): UiText? {
        // Without destinations there is no next-backup line at all.
        if (destinations.isEmpty()) return null
        // The earliest time across all destinations is shown.
        val next = nextRuns.values.minOrNull()
        return when {
            next != null -> UiText(R.string.dash_next_backup, listOf(DateTime(next)))
            // Scheduling is on but nothing is enqueued yet.
            destinations.any { it.scheduleEnabled } -> UiText(R.string.dash_next_waiting)
            else -> UiText(R.string.dash_next_off)
        }
    }

    /**
     * Live progress from the first RUNNING backup run that reports a destination in its
     * progress data.
     */
    fun progress(works: List<WorkSnapshot>): ProgressRow? {
        // Only the first running backup that names a destination is shown. Other concurrent runs
        // are ignored.
        val run = works.filter { it.state == "RUNNING" && it.tags.contains("strata-backup") }
            .firstOrNull { it.progress["p_destination"] != null }
            ?: return null
        val p = run.progress
        // A run that reports no phase is treated as still preparing.
        val phase = (p["p_phase"] as? String) ?: "PREPARING"
        val bytesTotal = longProgress(p, "p_bytes_total")
        val bytesDone = longProgress(p, "p_bytes_done")
        return ProgressRow(
            destinationId = p["p_destination"] as? String,
            phase = phase,
            filesDone = longProgress(p, "p_files_done").toInt(),
            filesTotal = longProgress(p, "p_files_total").toInt(),
            bytesDone = bytesDone,
            bytesTotal = bytesTotal,
            uploaded = longProgress(p, "p_uploaded"),
            percent = if (phase == "BACKING_UP" && bytesTotal > 0) {
                (100 * bytesDone / bytesTotal).toInt().coerceIn(0, 100)
            } else {
                // Outside the upload phase, or with an unknown total, no percentage is given.
                null
            },
        )
    }

    /**
     * A missing or non-numeric entry reads as 0, so an absent total is 0, not null.
     */
    private fun longProgress(map: Map<String, Any?>, key: String): Long = (map[key] as? Number)?.toLong() ?: 0L

    /**
     * The quota bar: the usage numbers (or the summary's quota) when available, the locally
     * known quota otherwise.
     */
    fun quota(input: DashboardInput): QuotaCard? {
        // Fresh usage data wins over the quota copy carried in the summary.
        val usage = input.usage ?: input.summary?.quota
        if (usage != null) {
            val breakdown = usage.breakdown
            // An unlimited quota scales segments against usage instead, and the floor of 1 avoids
            // dividing by zero.
            val denominator = when {
                usage.limit > 0L -> usage.limit
                else -> usage.used.coerceAtLeast(1L)
            }.toFloat()
            val segments = when (breakdown) {
                null -> listOf("drive" to usage.used)
                else -> listOf(
                    "drive" to breakdown.drive,
                    "device_backups" to breakdown.mirror,
                    "versions" to breakdown.versions,
                    "trash" to breakdown.trash,
                )
            }.filter { (_, bytes) -> bytes > 0L }
                .map { (key, bytes) -> QuotaSegment(key, bytes, (bytes.toFloat() / denominator).coerceIn(0f, 1f)) }
            return buildQuotaCard(usage.used, usage.limit, usage.state, segments, input.upgradeUrl)
        }
        val local = input.local.meQuota ?: return null
        val (used, limit) = local
        // Locally, warning starts at 80% of the limit and critical at 95%.
        val state = stateOf(used, limit, 0.8, 0.95)
        val segments = if (used > 0L) {
            // With no limit, the single segment fills the whole bar.
            listOf(QuotaSegment("drive", used, if (limit > 0L) (used.toFloat() / limit).coerceIn(0f, 1f) else 1f))
        } else {
            emptyList()
        }
        return buildQuotaCard(used, limit, state, segments, input.upgradeUrl)
    }

    /** Quota state of the usage against the limit, given the warning and critical fractions. */
    fun stateOf(used: Long, limit: Long, warningFraction: Double, criticalFraction: Double): String =
        when {
            // The order is significant: `over` must be tested before `full`. A limit of 0 or less
            // means unlimited and is always `ok`. For example, with limit 100: 96 is critical, 85
            // is warning, 100 is full, and 101 is over.
            limit <= 0L -> "ok"
            used > limit -> "over"
            used >= limit -> "full"
            used >= limit * criticalFraction -> "critical"
            used >= limit * warningFraction -> "warning"
            else -> "ok"
        }

    private fun buildQuotaCard(
        used: Long,
        limit: Long,
        state: String,
        segments: List<QuotaSegment>,
        upgradeUrl: String?,
    ): QuotaCard {
        // Any state not listed here, including unknown server values, gets the OK tone.
        val tone = when (state) {
            "full", "over" -> Tone.ERROR
            "critical" -> Tone.ERROR
            "warning" -> Tone.WARNING
            else -> Tone.OK
        }
        val text = when {
            state == "full" || state == "over" -> UiText(R.string.dash_quota_full, listOf(Bytes(used), Bytes(limit)))
            limit > 0L -> UiText(R.string.dash_quota_used, listOf(Bytes(used), Bytes(limit)))
            else -> UiText(R.string.dash_quota_unlimited, listOf(Bytes(used)))
        }
        // `offerCleanup` is set for every state other than `ok`, including unrecognized ones.
        return QuotaCard(used, limit, state, segments, text, tone, upgradeUrl, offerCleanup = state != "ok")
    }

    /** The Devices block rows; the current phone floats to the top, then most-recent first. */
    fun devices(input: DashboardInput): List<DeviceRow> {
        val summary = input.summary ?: return emptyList()
        // A device missing from the usage list gets null mirror bytes. A repeated device id keeps
        // its last entry.
        val mirrorBytes = (input.usage?.devices ?: emptyList()).associate { it.deviceId to it.bytes }
        return summary.devices
            .filter { !it.removed }
            .map { device ->
                val lastOk = device.lastSuccess
                    ?.let { SnapshotIds.parseIso(it.finishedAt ?: it.startedAt) }
                DeviceRow(
                    deviceId = device.deviceId,
                    name = device.name,
                    thisPhone = device.deviceId == input.myDeviceId,
                    health = device.health,
                    lastSuccessAt = lastOk,
                    bytes = mirrorBytes[device.deviceId],
                    snapshotCount = device.snapshotCount,
                )
            }
            .sortedWith(compareBy({ !it.thisPhone }, { -(it.lastSuccessAt ?: 0L) }))
    }
}
