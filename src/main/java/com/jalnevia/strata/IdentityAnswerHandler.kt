package com.jalnevia.strata

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one identity answer on Dispatchers.IO, shows a failure as a snack,
 * passes the outcome to [done], and on success refreshes the restore hint
 * and continues with [StrataActivity.firstRun].
 */
internal class IdentityAnswerHandler(
    private val activity: StrataActivity,
    private val done: (Throwable?) -> Unit,
    private val work: () -> Unit,
) {
    suspend operator fun invoke() {
        // work runs on IO; its failure comes back as a value, not thrown.
        val err = withContext(Dispatchers.IO) { RunWorkCatching(work).invoke() }
        if (err != null) {
            // Falls back to the exception class name when there is no message.
            activity.snack(activity.getString(R.string.nb_identity_answer_failed, err.message ?: err.javaClass.simpleName), true)
        }
        // done always gets the outcome, before any success steps run.
        done(err)
        if (err == null) {
            activity.refreshRestoreHint()
            activity.firstRun()
        }
    }
}
