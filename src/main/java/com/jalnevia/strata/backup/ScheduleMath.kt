package com.jalnevia.strata.backup

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenByDescending
import kotlin.math.abs

/** Pure scheduling math for the automatic backup. */
object ScheduleMath {

    private const val HOUR_MS = 3_600_000L

    /** The next wall-clock occurrence of [hour]:00 in [zone], strictly after [nowMs]. */
    fun nextRunAt(nowMs: Long, hour: Int, zone: ZoneId): Long {
        val now = Instant.ofEpochMilli(nowMs).atZone(zone)
        val target = LocalTime.of(hour.coerceIn(0, 23), 0)
        val todayAtTarget = now.toLocalDate().atTime(target).atZone(zone)
        // Strictly after: at exactly hour:00 the run moves to the next day, so delayMs is never
        // zero. In a DST gap, atZone shifts the local time forward by the gap.
        val run = if (todayAtTarget.toInstant().isAfter(now.toInstant())) {
            todayAtTarget
        } else {
            now.toLocalDate().plusDays(1).atTime(target).atZone(zone)
        }
        return run.toInstant().toEpochMilli()
    }

    /** Milliseconds from [nowMs] until the next [hour]:00. Always positive. */
    fun delayMs(nowMs: Long, hour: Int, zone: ZoneId): Long =
        nextRunAt(nowMs, hour, zone) - nowMs

    /**
     * Next run including the 12-hour cadence: when [intervalHours] is at most
     * 12 the run happens at [hour]:00 and [hour]+12:00, so a second candidate
     * enters the comparison. Every other interval fires only at [hour];
     * intervals longer than a day wait extra whole days at that same hour.
     */
    fun nextRunAt(nowMs: Long, hour: Int, intervalHours: Int, zone: ZoneId): Long {
        var next = nextRunAt(nowMs, hour, zone)
        if (intervalHours <= 12) {
            // The second slot is 12 h later and wraps past midnight, so hour 20 also gives 8:00;
            // the sooner of the two wins.
            next = minOf(next, nextRunAt(nowMs, (hour + 12) % 24, zone))
        } else if (intervalHours > 24) {
            // Whole days only: 72 h adds 2 days to the next slot, while 25–47 h adds none.
            // plusDays keeps the local hour across DST.
            val extraDays = (intervalHours / 24).coerceAtLeast(1)
            next = Instant.ofEpochMilli(next).atZone(zone)
                .plusDays((extraDays - 1).toLong())
                .toInstant().toEpochMilli()
        }
        return next
    }

    /**
     * The daily time-slots (`hour`, plus `hour`+12 for 12 h) that exist
     * for [intervalHours]. Intervals longer than a day keep one slot.
     */
    private fun slotHours(hour: Int, intervalHours: Int): List<Int> {
        val h = hour.coerceIn(0, 23)
        return if (intervalHours <= 12) listOf(h, (h + 12) % 24) else listOf(h)
    }

    /**
     * First daily slot strictly after [ms]. Unlike [nextRunAt] this ignores
     * whole-day gaps.
     */
    fun nextSlotAfter(ms: Long, hour: Int, intervalHours: Int, zone: ZoneId): Long =
        slotHours(hour, intervalHours).minOf { nextRunAt(ms, it, zone) }

    /**
     * Nominal hours between consecutive firings of an `hour`-aligned schedule:
     * 12 h up to 12, 24 h up to a day, or `intervalHours / 24` days (floored
     * at 24 h) beyond a day. Approximate across DST.
     */
    fun periodHours(intervalHours: Int): Int =
        when {
            // Examples: 6 → 12, 18 → 24, 30 → 24, 72 → 72.
            intervalHours <= 12 -> 12
            intervalHours <= 24 -> 24
            else -> 24 * (intervalHours / 24).coerceAtLeast(1)
        }

    /**
     * First fire as an `hour`-aligned slot. With a known last run, anchors on
     * it plus one period shortened by half a period (at most 12 h), and fires
     * immediately when that slot is not after [nowMs]. Without one, takes the
     * next slot after [nowMs].
     */
    fun firstRunAt(
        nowMs: Long,
        hour: Int,
        intervalHours: Int,
        zone: ZoneId,
        lastRunMs: Long?,
    ): Long {
        if (lastRunMs != null && lastRunMs <= nowMs) {
            val period = periodHours(intervalHours).toLong()
            // 24 h gives a 12 h gap, 12 h gives 6 h, 72 h gives 60 h. A run finished at 03:40 on a
            // daily 03:00 schedule anchors on 15:40 and lands on the next day's 03:00.
            val gap = period - minOf(period / 2, 12) // period less half a period, capped at 12 h
            val anchored = nextSlotAfter(lastRunMs + gap * HOUR_MS, hour, intervalHours, zone)
            // Overdue: a missed slot fires now instead of waiting for the following one.
            if (anchored <= nowMs) return nowMs
            return anchored
        }
        return nextSlotAfter(nowMs, hour, intervalHours, zone)
    }

    /**
     * Snap [targetMs] to the nearest wall-clock slot of the schedule, looking
     * one day either side of its date.
     */
    fun alignedSlot(targetMs: Long, hour: Int, intervalHours: Int, zone: ZoneId): Long {
        val date = Instant.ofEpochMilli(targetMs).atZone(zone).toLocalDate()
        // Three days of slots, so a target near midnight can snap to a slot on the adjacent date.
        // With hour 3 daily and a target of 15:00, today's and tomorrow's 03:00 tie, and tomorrow
        // wins.
        return (-1L..1L).flatMap { dayOffset ->
            slotHours(hour, intervalHours).map { h ->
                date.plusDays(dayOffset).atTime(LocalTime.of(h, 0))
                    .atZone(zone).toInstant().toEpochMilli()
            }
        }
            .minWith(
                // Closest slot, ties broken toward the later one.
                compareBy<Long> { abs(it - targetMs) }.thenByDescending { it },
            )
    }

    /**
     * The scheduling decision as a pure function:
     *  - [ScheduleDecision.Keep]: currently running, or the matching queued
     *    target is already due or already aligned to the slot grid.
     *  - [ScheduleDecision.Enqueue]: otherwise, with the target to record.
     *
     * A queued job whose recorded key differs from the computed key, or no
     * queued job at all, enqueues through [firstRunAt].
     */
    fun decide(
        nowMs: Long,
        key: ScheduleKey,
        zone: ZoneId,
        running: Boolean,
        queued: Boolean,
        recorded: ScheduledRun?,
        lastRunMs: Long?,
    ): ScheduleDecision = when {
        // A running job is never replaced.
        running -> ScheduleDecision.Keep
        // A key mismatch falls through to a fresh firstRunAt target.
        queued && recorded != null && recorded.key == key.encode() -> {
            val target = recorded.targetMs
            when {
                target <= nowMs -> ScheduleDecision.Keep // already due
                else -> {
                    // Re-align a target that is off the slot grid; keep one
                    // that is already aligned.
                    val aligned = alignedSlot(target, key.hour, key.intervalHours, zone)
                    // Only an exactly on-grid target avoids a re-enqueue.
                    if (aligned == target) ScheduleDecision.Keep
                    // Clamp: the aligned slot can lie in the past; fire now then.
                    else ScheduleDecision.Enqueue(maxOf(aligned, nowMs))
                }
            }
        }
        else -> ScheduleDecision.Enqueue(firstRunAt(nowMs, key.hour, key.intervalHours, zone, lastRunMs))
    }

    /** Rolling anchor for [firstRunAt]: most recent finished whole-database run. */
    fun lastWholeRunAt(history: List<RunRecord>, destinationId: String): Long? =
        history
            .filter { it.destinationId == destinationId && it.trigger != "media" }
            .filter { it.status == "complete" || it.status == "partial" }
            .maxOfOrNull { it.finishedAt }

    /**
     * Whole-database scheduled jobs: network per the wifiOnly setting; with
     * chargingOnly, both charging and idle are required, otherwise battery
     * not low.
     */
    fun scheduledConstraints(config: DestinationConfig): ConstraintSpec =
        ConstraintSpec(
            unmetered = config.wifiOnly,
            charging = config.chargingOnly,
            idle = config.chargingOnly,
            batteryNotLow = !config.chargingOnly,
        )

    /**
     * Media jobs: network per the wifiOnly setting, never charging or idle,
     * battery not low unless chargingOnly is set.
     */
    fun mediaConstraints(config: DestinationConfig): ConstraintSpec =
        ConstraintSpec(
            unmetered = config.wifiOnly,
            charging = false,
            idle = false,
            batteryNotLow = !config.chargingOnly,
        )
}
