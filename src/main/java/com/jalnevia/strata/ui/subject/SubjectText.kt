/*
 * Maps detector states and refusal kinds to user-facing strings from Android resources. Both
 * functions use an exhaustive when, so a new state, reason or kind will not compile until it has a
 * message here.
 */
package com.jalnevia.strata.ui.subject

import android.content.Context
import com.jalnevia.strata.R

/** What the user is told, as text a screen can show. */
object SubjectText {

    /**
     * A known percent, say 40, is formatted into the percent message; a null percent falls back to
     * the plain downloading message.
     */
    fun of(context: Context, state: SubjectModelState): String = when (state) {
        SubjectModelState.Ready -> context.getString(R.string.sj_finding)
        is SubjectModelState.Downloading ->
            state.percent?.let { context.getString(R.string.sj_downloading_percent, it)   }
                ?: context.getString(R.string.sj_downloading)
        is SubjectModelState.Unavailable -> when (state.reason) {
            SubjectModelState.Reason.NO_PLAY_SERVICES -> context.getString(R.string.sj_unavailable)
            SubjectModelState.Reason.DOWNLOAD_FAILED -> context.getString(R.string.sj_download_failed)
            // A timeout reuses the same preparing message that refusal gives for PREPARING.
            SubjectModelState.Reason.TIMED_OUT -> context.getString(R.string.sj_preparing)
        }
    }

    /** A caller asked for subjects and could not be given them, and here is why. */
    fun refusal(context: Context, kind: SubjectUnavailableException.Kind): String =
        context.getString(
            when (kind) {
                SubjectUnavailableException.Kind.PREPARING -> R.string.sj_preparing
                // NONE gets its own message so an empty result reads differently from a failure.
                SubjectUnavailableException.Kind.NONE -> R.string.sj_none
                SubjectUnavailableException.Kind.TOO_BIG -> R.string.sj_too_big
                SubjectUnavailableException.Kind.FAILED -> R.string.sj_failed
            },
        )
}
