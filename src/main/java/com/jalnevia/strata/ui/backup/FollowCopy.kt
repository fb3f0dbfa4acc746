/*
 * Polls the job through the v13 client on the IO dispatcher, maps each fetched job through
 * CopyToDrive.status, and mirrors running progress into both the snackbar and the fragment
 * summary. Every terminal branch calls endCopy once and returns. One attempt counter feeds
 * CopyToDrive.pollDelayMs on both failed and successful polls.
 */
package com.jalnevia.strata.ui.backup

import android.content.Context

import com.google.android.material.snackbar.Snackbar
import com.jalnevia.strata.R
import com.jalnevia.strata.data.StrataRepository

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Polls the server's v13 job until the copy finishes.
 *
 * Drives [RestoreFragment.endCopy] / [RestoreFragment.showCopyDone]
 * (the copy-to-Drive busy/done surface).
 *
 * Failure paths:
 * - Job gone (no job returned) → endCopy with `v14_copy_gone`.
 * - Terminal `failed` → endCopy with message/code/state.
 * - Repeated network failure (10 in a row) → give up with the message.
 */
suspend fun followCopy(
    f: RestoreFragment,
    context: Context,
    folder: String,
    inflight: Snackbar,
    jobId: String,
) {
    // If the client cannot be built, endCopy gets false, unlike the server-reported outcomes
    // below, which pass true.
    val v13 = try {
        StrataRepository(context).v13()
    } catch (e: IOException) {
        f.endCopy(f.getString(R.string.v14_copy_failed, e.message ?: e.javaClass.simpleName), false)
        return
    }

    var attempt = 0
    // Counts only consecutive IO failures: nine failures, then a success, then nine more never
    // reaches the limit.
    var failures = 0
    while (true) {
        val job = try {
            withContext(Dispatchers.IO) { v13.job(jobId) }
        } catch (e: IOException) {
            failures++
            if (failures >= 10) {
                f.endCopy(f.getString(R.string.v14_copy_failed, e.message ?: e.javaClass.simpleName), false)
                return
            }
            // attempt advances on failures too, so the delay index keeps growing across errors.
            delay(CopyToDrive.pollDelayMs(attempt++))
            continue
        }
        failures = 0
        if (job == null) {
            // The server no longer knows the job.
            f.endCopy(f.getString(R.string.v14_copy_gone), true)
            return
        }
        when (val status = CopyToDrive.status(job, folder)) {
            is CopyToDrive.Status.Running -> {
                // A total of zero or less shows the unknown-progress text; done=3, total=10
                // formats both numbers.
                val text = if (status.total > 0) {
                    f.getString(R.string.v14_copy_progress, status.done, status.total)
                } else {
                    f.getString(R.string.v14_copy_progress_unknown)
                }
                inflight.setText(text)
                f.setSummary(text)
            }
            is CopyToDrive.Status.Done -> {
                // endCopy runs with a null message before showCopyDone receives the path.
                f.endCopy(null, true)
                f.showCopyDone(status.path)
                return
            }
            is CopyToDrive.Status.Failed -> {
                // Uses message, then code, then the raw job state.
                val code = status.message ?: status.code ?: job.state
                f.endCopy(f.getString(R.string.v14_copy_failed, code), true)
                return
            }
            CopyToDrive.Status.Cancelled -> {
                f.endCopy(f.getString(R.string.v14_copy_cancelled), true)
                return
            }
        }
        delay(CopyToDrive.pollDelayMs(attempt++))
    }
}
