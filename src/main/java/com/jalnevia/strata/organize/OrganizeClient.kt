package com.jalnevia.strata.organize

import com.jalnevia.strata.data.ServerJob
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.V13Json
import com.jalnevia.strata.data.V13Payloads
import java.io.IOException
import kotlinx.coroutines.delay

/**
 * Transport-only orchestration for Organize runs. Holds no state of its own; the server owns
 * every run.
 *
 * A `404` whose code is missing or `feature_disabled` becomes [OrganizeUnavailableException];
 * every other [StrataApiException] is rethrown as-is.
 */
class OrganizeClient(private val api: OrganizeApi) {

    /** Start a plan. */
    suspend fun start(options: OrganizeOptions): OrganizeStart = guard {
        OrganizeJson.start(api.plan(OrganizePayloads.plan(options))) ?: throw IOException(
            "The server did not start a plan",
        )
    }

    /** One run poll: the run and its job, if any. */
    suspend fun snapshot(runId: String): OrganizeSnapshot = guard {
        // A reply without a run becomes an IOException, so follow retries it like a network
        // failure.
        OrganizeJson.snapshot(api.run(runId)) ?: throw IOException("The server sent no run")
    }

    /** Apply the checked ops; returns the started changes. */
    suspend fun apply(
        runId: String,
        opIds: List<String>,
        destinations: Map<String, String> = emptyMap(),
    ): OrganizeStart = guard {
        OrganizeJson.start(api.apply(OrganizePayloads.apply(runId, opIds, destinations)))
            ?: throw IOException("The server did not start the changes")
    }

    /** Undo a run's changes; returns the started undo. */
    suspend fun undo(runId: String): OrganizeStart = guard {
        OrganizeJson.start(api.undo(OrganizePayloads.runId(runId)))
            ?: throw IOException("The server did not start the undo")
    }

    /** The user's run history. */
    suspend fun history(): List<OrganizeRun> = guard {
        OrganizeJson.runs(api.runs())
    }

    /** Cancel the running job. `null` when the reply carries no job. */
    suspend fun stop(jobId: String): ServerJob? = guard {
        V13Json.obj(api.cancelJob(V13Payloads.jobId(jobId)), "job")?.let(V13Json::job)
    }

    /**
     * Follow a run by re-polling [snapshot] while its state is in [whileIn] and the timeout has
     * not passed. Network errors ([IOException]) are retried up to [RETRIES] times in a row;
     * an HTTP error or [OrganizeUnavailableException] rethrows. [onJob] gets each poll's job.
     */
    suspend fun follow(
        runId: String,
        whileIn: Set<String>,
        pollMs: Long = FOLLOW_MS,
        timeoutMs: Long = FOLLOW_TIMEOUT_MS,
        onJob: (ServerJob?) -> Unit = {},
    ): OrganizeSnapshot {
        val deadline = System.currentTimeMillis() + timeoutMs
        var retries = 0
        while (true) {
            val snap = try {
                snapshot(runId)
            } catch (e: StrataApiException) {
                throw e // the server answered — not transient
            } catch (e: OrganizeUnavailableException) {
                throw e // Organize was turned off — stop following
            } catch (e: IOException) {
                // The counter counts consecutive failures. With RETRIES = 3, the fourth failure in
                // a row rethrows. Each failed try waits pollMs * 2 first, which is 2,000 ms by
                // default.
                if (++retries > RETRIES) throw e
                delay(pollMs * 2)
                continue
            }
            onJob(snap.job)
            // The deadline is only checked after a successful poll, so the result may still be in
            // whileIn when the timeout passes, and callers must check its state. Failed polls
            // never look at the deadline.
            if (snap.run.state !in whileIn || System.currentTimeMillis() >= deadline) return snap
            // A good poll resets the count, so only unbroken runs of network errors can end the
            // follow.
            retries = 0
            delay(pollMs)
        }
    }

    /**
     * Run an API call, mapping a 404 with no code or [CODE_FEATURE_DISABLED] to
     * [OrganizeUnavailableException]; any other [StrataApiException] is rethrown as-is.
     */
    private suspend fun <T> guard(call: suspend () -> T): T = try {
        call()
    } catch (e: StrataApiException) {
        // Only a bare 404 or the kill-switch code means Organize is off. Other 404 codes stay as
        // StrataApiException.
        if (e.httpStatus == 404 && (e.code == null || e.code == CODE_FEATURE_DISABLED)) {
            throw OrganizeUnavailableException(e.message ?: "Organize is not available on this server")
        }
        throw e
    }

    companion object {
        /** The feature-flag kill switch's code (404 when Organize is off). */
        const val CODE_FEATURE_DISABLED: String = "feature_disabled"

        /** Error code for an action in the wrong run state. */
        const val CODE_RUN_STATE: String = "run_state"

        /** Error code for an undo that is no longer allowed. */
        const val CODE_UNDO_EXPIRED: String = "undo_expired"

        /** Follow poll cadence. */
        const val FOLLOW_MS: Long = 1_000L

        /** Bounded follow window. */
        const val FOLLOW_TIMEOUT_MS: Long = 600_000L

        const val POLL_MS: Long = 1_500L

        /** Transient network retries per follow. */
        const val RETRIES: Int = 3
    }
}
