/*
 * Turns a snapshot of backup facts plus the previous HealthState into the notices to show now and
 * the state for the next call. evaluate walks each destination for overdue tiers and daily
 * problems, then checks battery and cloud quota. Overdue and quota notices fire only when their
 * level rises above the remembered one; the others post at most once per local calendar day per
 * cause. Callers must feed each returned HealthState into the next evaluation.
 */
package com.jalnevia.strata.backup

import java.time.Instant
import java.time.ZoneId

/**
 * Rules that turn [HealthFacts] into [HealthNotice]s.
 */
object HealthRules {
    /**
     * Overdue days are whole elapsed 24-hour spans, not calendar days.
     */
    private const val DAY_MS = 86_400_000L

    /** Number of quota thresholds met (0 = normal, thresholds.size+1 = full). */
    fun quotaLevel(used: Long, limit: Long, thresholds: List<Double>): Int {
        // A non-positive limit means unknown, so this reports normal instead of dividing by zero.
        if (limit <= 0) return 0
        val frac = used.toDouble() / limit.toDouble()
        // Example: thresholds [0.8, 0.95], 96 of 100 used gives 2; 100 of 100 gives 3, the full
        // level.
        if (frac >= 1.0) return thresholds.size + 1
        return thresholds.count { frac >= it }
    }

    /** Number of overdue tiers met (0..overdueDays.size). */
    fun overdueLevel(nowMs: Long, since: Long, overdueDays: List<Int>): Int {
        // A start time in the future clamps to 0 days; 2.5 elapsed days count as 2.
        val days = (maxOf(nowMs - since, 0L) / DAY_MS).toInt()
        return overdueDays.count { days >= it }
    }

    /** Facts → presentable notices + the next memory. */
    fun evaluate(
        facts: HealthFacts,
        state: HealthState,
        overdueDays: List<Int>,
        quotaWarning: List<Double>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Pair<List<HealthNotice>, HealthState> {
        val today = Instant.ofEpochMilli(facts.nowMs).atZone(zone).toLocalDate().toEpochDay()
        // The maps are copied so the incoming state is left unchanged.
        val posted = HashMap(state.postedDay)
        val overdue = HashMap(state.overdueLevel)
        val notices = ArrayList<HealthNotice>()
        // Ascending order lets level n map to tiers[n - 1], the day count of the highest tier met.
        val tiers = overdueDays.filter { it >= 1 }.sorted()

        // Posts a notice at most once per local day per cause.
        fun evaluateDaily(notice: HealthNotice) {
            if (posted[notice.cause] != today) {
                posted[notice.cause] = today
                notices.add(notice)
            }
        }
        for (dest in facts.destinations) {
            // Manual destinations drop their remembered level, so re-enabling automatic backup
            // escalates from zero again.
            if (!dest.automatic) { overdue.remove(dest.id); continue }
            val level = overdueLevel(facts.nowMs, dest.lastSuccessAt ?: dest.createdAt, tiers)
            val prior = overdue[dest.id] ?: 0
            // Example: tiers [3, 7], prior 1, 8 days elapsed gives level 2 and a notice with days
            // 7; staying at 2 posts nothing more.
            if (level > prior) {
                val cause = "overdue:${dest.id}"
                posted[cause] = today
                notices.add(HealthNotice(cause, HealthNotice.Kind.OVERDUE, "open_backup", dest.id, dest.label, days = tiers[level - 1]))
            }
            // Falling back to 0 after a success resets escalation for that destination.
            if (level == 0) overdue.remove(dest.id) else overdue[dest.id] = level
            // This cause has no destination id, so only the first full destination reports it each
            // day.
            if (dest.last?.state == "storage_full") evaluateDaily(HealthNotice("storage_full", HealthNotice.Kind.STORAGE_FULL, "storage", dest.id, dest.label))
            if (dest.folderGrantLost) evaluateDaily(HealthNotice("folder_lost:${dest.id}", HealthNotice.Kind.FOLDER_LOST, BackupFix.pickFolder(dest.id), dest.id, dest.label))
            if (dest.driveMissing && (level > 0 || dest.last?.status == "waiting")) evaluateDaily(HealthNotice("drive_missing:${dest.id}", HealthNotice.Kind.DRIVE_MISSING, BackupFix.connectDrive(dest.id), dest.id, dest.label))
            if (dest.isStrata && !facts.signedIn) evaluateDaily(HealthNotice("sign_in", HealthNotice.Kind.SIGN_IN, "sign_in", dest.id, dest.label))
            if (dest.backsUpPhotos && facts.photoAccess == MediaAccessLevel.PARTIAL) evaluateDaily(HealthNotice("allow_photos", HealthNotice.Kind.PARTIAL_PHOTOS, "allow_photos", dest.id, dest.label))
        }
        if (facts.destinations.any { it.automatic } &&
            (facts.backgroundRestricted || (facts.standbyRare && !facts.batteryUnrestricted))
        ) evaluateDaily(HealthNotice("battery", HealthNotice.Kind.BATTERY, "battery"))

        var newQuota = state.quotaLevel
        val used = facts.quotaUsed; val limit = facts.quotaLimit
        if (used != null && limit != null && limit > 0) {
            val thresholds = quotaWarning.filter { it > 0.0 && it <= 1.0 }.sorted()
            val level = quotaLevel(used, limit, thresholds)
            if (level > state.quotaLevel) {
                val kind = when {
                    level > thresholds.size -> HealthNotice.Kind.QUOTA_FULL
                    // With a single threshold, meeting it is only a warning.
                    level == thresholds.size && thresholds.size >= 2 -> HealthNotice.Kind.QUOTA_CRITICAL
                    else -> HealthNotice.Kind.QUOTA_WARNING
                }
                posted["quota"] = today
                notices.add(HealthNotice("quota", kind, "storage", fraction = used.toDouble() / limit))
            }
            // Stored even when the level falls, so a later rise notifies again.
            newQuota = level
        }
        // Forgets overdue levels of destinations that no longer exist.
        overdue.keys.retainAll(facts.destinations.map { it.id }.toSet())
        return notices to HealthState(posted, overdue, newQuota)
    }

}
