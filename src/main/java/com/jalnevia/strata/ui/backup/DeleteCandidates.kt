package com.jalnevia.strata.ui.backup

import android.content.IntentSender

import com.jalnevia.strata.backup.DeleteStep
import com.jalnevia.strata.backup.FreeCandidate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delete the safe candidates, handing back an intent when the system asks the
 * user to confirm before it deletes the files.
 */
internal suspend fun deleteCandidates(
    model: BackupViewModel,
    items: List<FreeCandidate>,
    onAwaitingConfirmation: (IntentSender, List<FreeCandidate>) -> Unit,
) {
    // If the tool can't be created, nothing is deleted and no message is shown.
    val free = withContext(Dispatchers.IO) { freeUpSpaceOrNull(model) } ?: return
    try {
        // delete runs on the caller's dispatcher; its failures become a message rather than
        // propagating.
        when (val step = free.delete(items)) {
            is DeleteStep.NeedsConfirmation ->
                onAwaitingConfirmation(step.sender, step.remaining)
            is DeleteStep.Done -> model.finishedDeleting(step)
        }
    } catch (e: Exception) {
        model.say(model.describe(e))
    }
}
