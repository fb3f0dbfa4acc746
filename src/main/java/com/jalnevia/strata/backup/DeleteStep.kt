package com.jalnevia.strata.backup

import android.content.IntentSender

/**
 * One step of a deletion. [Done] reports how many items and bytes were
 * freed; [NeedsConfirmation] carries a confirmation [IntentSender] together
 * with the [remaining] candidates.
 */
sealed class DeleteStep {
    data class Done(val freed: Int, val bytes: Long) : DeleteStep()
    /**
     * Holds the candidates still left to delete, for use once the request behind [sender] is
     * confirmed.
     */
    data class NeedsConfirmation(
        val sender: IntentSender,
        val remaining: List<FreeCandidate>,
    ) : DeleteStep()
}
