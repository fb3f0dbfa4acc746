package com.jalnevia.strata.backup

import java.util.concurrent.CancellationException

/**
 * Runs one pass over a list of destinations with injected dependencies.
 *
 * Behavior:
 *  - a [DestinationUnavailableException] is not recorded as a failure: it asks
 *    [onUnavailable] whether to retry (falling back to "retry unless manual" if that throws);
 *  - any other failure is recorded via [recordFailure] and requests a retry only for
 *    non-manual runs;
 *  - `CancellationException` is rethrown (never recorded, never swallowed);
 *  - with no retry to perform, scheduled runs schedule each destination's next run.
 */
class BackupRunLoop(
    /** The run trigger ("manual" | "scheduled"); gates retries and rescheduling. */
    private val trigger: String,
    /** Back up one destination; returns whether a retry is requested. */
    private val runOne: suspend (DestinationConfig) -> Boolean,
    /** Handle one *unavailable* destination; returns whether a retry was requested. */
    private val onUnavailable: (DestinationConfig, DestinationUnavailableException) -> Boolean,
    /** Record one unexpected failure, starting at [startedAt]. */
    private val recordFailure: (DestinationConfig, Throwable, startedAt: Long) -> Unit,
    /** Schedule the destination's next scheduled run. */
    private val scheduleNext: (DestinationConfig) -> Unit,
    /** Current time (ms). */
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Run a pass over [targets]. Returns whether a retry was requested and
     * [attempt] < [maxAttempts]. When it returns false, a scheduled run reschedules
     * each destination's next run after every destination has been attempted.
     */
    suspend fun run(
        targets: List<DestinationConfig>,
        attempt: Int,
        maxAttempts: Int,
    ): Boolean {
        var retryRequested = false
        for (destination in targets) {
            val started = clock()
            try {
                if (runOne(destination)) retryRequested = true
            } catch (e: CancellationException) {
                // Never record cancellation as a failed run and never swallow it.
                throw e
            } catch (e: DestinationUnavailableException) {
                // Not recorded as a failed run; the handler decides whether to retry.
                val unavailable = runCatching { onUnavailable(destination, e) }
                    .getOrDefault(trigger != "manual")
                if (unavailable) retryRequested = true
            } catch (e: Throwable) {
                // A failure to record must not prevent the next destination attempt.
                runCatching { recordFailure(destination, e, started) }
                if (trigger != "manual") retryRequested = true
            }
        }
        if (retryRequested && attempt < maxAttempts) return true
        if (trigger == "scheduled") {
            targets.forEach { destination -> runCatching { scheduleNext(destination) } }
        }
        return false
    }

    companion object {
        /** Coarse code for a failure outside the typed hierarchy. */
        const val CODE_UNEXPECTED = "unexpected"

        /**
         * Builds the `failed` record for an unexpected throwable; a missing or blank
         * message becomes the throwable's simple class name.
         */
        fun failureRecord(
            config: DestinationConfig,
            trigger: String,
            startedAt: Long,
            finishedAt: Long,
            error: Throwable,
        ): RunRecord = RunRecord(
            config.id,
            config.label,
            trigger,
            startedAt,
            finishedAt,
            "failed",
            0L,
            0L,
            0L,
            1,
            "Backup stopped: ${error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName}",
            null,
            firstErrorCode = CODE_UNEXPECTED,
        )
    }
}
