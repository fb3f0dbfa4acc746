package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.data.ServerJob

/**
 * Pure decisions behind "Copy to Drive": what counts as a whole-phone
 * selection, what to show for a job the server reports, how long to wait
 * between status checks.
 */
object CopyToDrive {
    /**
     * The categories to copy: those of [all] that were chosen, in [all]'s
     * order, followed by any other chosen ones, sorted. Empty means a
     * whole-phone copy, so a selection covering every category collapses
     * to empty too.
     */
    fun selection(
        chosen: Set<String>,
        all: List<String>,
    ): List<String> =
        if (all.isNotEmpty() && chosen.containsAll(all)) {
            // Extra chosen names don't change this: with all [a, b] and chosen {a, b, c}, the
            // result is still a whole-phone copy.
            emptyList()
        } else {
            // With all [photos, sms, calls] and chosen {calls, z, photos}, the result is [photos,
            // calls, z]. An empty chosen set also gives empty, so it means a whole-phone copy.
            all.filter(chosen::contains) + chosen.filterNot(all::contains).sorted()
        }

    /** One poll's worth of what a job is. */
    sealed class Status {
        data class Running(
            val done: Long,
            val total: Long,
            val percent: Int?,
        ) : Status()

        data class Done(
            val path: String,
            val files: Long,
        ) : Status()

        data class Failed(
            val code: String?,
            val message: String?,
        ) : Status()

        object Cancelled : Status()
    }

    /**
     * [path] stands in when a finished job's result doesn't carry a
     * non-blank path of its own.
     */
    fun status(
        job: ServerJob,
        path: String,
    ): Status =
        when (job.state) {
            "cancelled" -> {
                Status.Cancelled
            }
            "done" -> {
                // files falls back to job.done when the result has no numeric "files".
                Status.Done(
                    path = job.result?.get("path")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } ?: path,
                    files =
                        job.result
                            ?.get("files")
                            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                            ?.asLong ?: job.done,
                )
            }
            "failed" -> {
                Status.Failed(job.errorCode, job.errorMessage)
            }
            else -> {
                // A fraction of 0.456 gives 45 (truncated). Values outside 0..1 clamp to 0 or 100,
                // and a null fraction gives a null percent.
                Status.Running(job.done, job.total, job.fraction?.let { (it * 100).toInt().coerceIn(0, 100) })
            }
        }

    /** Polls often at first, then less often as the job goes on. */
    fun pollDelayMs(polls: Int): Long =
        when {
            // Counting polls from 0, there are five polls 1 s apart, then 25 at 2 s (55 s in all),
            // then every 5 s.
            polls < 5 -> 1_000L
            polls < 30 -> 2_000L
            else -> 5_000L
        }
}
