package com.jalnevia.strata.ui.events

import com.jalnevia.strata.data.ClientConfig
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.data.ServerFeatures

/**
 * When to ask the server for a change, and how long to wait between asks.
 *
 * Holds the one piece of state: consecutive failures, which grows the wait
 * (exponential, capped).
 */
class PollSchedule(
    private val push: Boolean,
    private val pushWaitS: Int,
    private val pollSeconds: Int,
) {
    /**
     * Any count above zero stops held polls until a success resets it.
     */
    var failures: Int = 0
        private set

    /**
     * How long the server should be asked to hold the request: the push wait (0..25 s) while
     * pushing without failures, zero once failing or in pull mode.
     */
    fun waitSeconds(): Int = if (push && failures == 0) pushWaitS.coerceIn(0, 25) else 0

    /**
     * The wait after a poll that returned normally: after a held poll, only enough to keep
     * [MIN_GAP_MS] between polls; otherwise the poll interval.
     */
    fun afterSuccess(elapsedMs: Long): Long {
        // Read before the reset: a success that ends a failure streak was not held, so it waits
        // the full interval.
        val held = waitSeconds() > 0
        failures = 0
        // E.g. a held poll back after 300 ms waits 700 ms more; one back after 25 s waits none. A
        // non-positive interval counts as 1 s.
        return if (held) (MIN_GAP_MS - elapsedMs).coerceAtLeast(0L)
        else pollSeconds.coerceAtLeast(1) * 1000L
    }

    /** The wait after a thrown poll: exponential with the streak, capped. */
    fun afterFailure(): Long {
        // With a 30 s interval: 30, 60, 120, 240, then 300 s from the fifth failure on. The shift
        // stops at 10, so the Long cannot overflow.
        failures++
        return (pollSeconds.coerceAtLeast(1).toLong()
            shl (failures - 1).coerceAtMost(10))
            .coerceAtMost(MAX_BACKOFF_S) * 1000L
    }

    companion object {
        /** Longest wait after failures: five minutes. */
        const val MAX_BACKOFF_S = 300L

        /** Floor between held polls even when one returns instantly. */
        const val MIN_GAP_MS = 1000L

        /** Null when the server does not do events at all. */
        fun forServer(features: ServerFeatures, config: ClientConfig): PollSchedule? =
            if (!features.events) null
            else PollSchedule(
                push = features.push,
                pushWaitS = ClientPolicy.pushWaitS(config),
                pollSeconds = config.defaults.changesPollSeconds,
            )
    }
}
