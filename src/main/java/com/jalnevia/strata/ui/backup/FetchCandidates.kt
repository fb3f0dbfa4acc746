package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.FreeCandidate
import com.jalnevia.strata.backup.SpaceSettingsStore

/**
 * Load free-up candidates with the saved space settings. Empty, with a message,
 * when there is nothing to free from yet or loading fails.
 */
internal suspend fun BackupViewModel.fetchCandidates(): List<FreeCandidate> = try {
    // A null tool means nothing has been backed up yet: show the message, return empty.
    freeUpSpace()?.candidates(SpaceSettingsStore(app).load())
        ?: run { say("Back up to Strata first"); emptyList() }
} catch (e: Exception) {
    say(describe(e))
    emptyList()
}
