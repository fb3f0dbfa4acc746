package com.jalnevia.strata.data

import com.google.gson.JsonObject

/**
 * A server-side job polled by the client until it reaches a terminal
 * state. `done`/`total` are progress hints; `fraction` is only
 * available when the server reports a positive total.
 */
data class ServerJob(
    val jobId: String,
    val kind: String,
    /** One of the `STATE_*` constants. */
    val state: String,
    val done: Long,
    val total: Long,
    val createdAt: String?,
    val updatedAt: String?,
    val finishedAt: String?,
    /** The job's result payload, if the server returned one. */
    val result: JsonObject?,
    val errorCode: String?,
    val errorMessage: String?,
) {
    /**
     * 0.0..1.0 progress fraction when the server knows a total,
     * null when it doesn't.
     */
    val fraction: Float?
        get() = if (total > 0) (done.toFloat() / total.toFloat()).coerceIn(0f, 1f) else null

    /**
     * Only done, failed and cancelled are terminal; queued, running or any unrecognised state
     * keeps the job being polled.
     */
    val isFinished: Boolean
        get() = state == STATE_DONE
            || state == STATE_FAILED
            || state == STATE_CANCELLED

    companion object {
        /**
         * States are compared as exact lowercase strings, so the server's values must match these
         * constants.
         */
        const val STATE_QUEUED = "queued"
        const val STATE_RUNNING = "running"
        const val STATE_DONE = "done"
        const val STATE_FAILED = "failed"
        const val STATE_CANCELLED = "cancelled"

        const val KIND_GC_REPORT = "gc_report"
        const val KIND_REWIND = "rewind"
        const val KIND_RESTORE_TO_DRIVE = "restore_to_drive"
    }
}
