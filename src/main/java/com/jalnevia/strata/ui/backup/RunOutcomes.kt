package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.R
import com.jalnevia.strata.backup.ManualRunOutcome

/**
 * Turns the outcomes of a manual run into the sentence shown on the card.
 */
object RunOutcomes {

    /**
     * [outcomes] maps set names to what the run did with them; [labels] maps set names to their
     * display names. An empty [outcomes] reads as nothing set up.
     */
    fun report(outcomes: Map<String, ManualRunOutcome>, labels: Map<String, String>): RunNowReport {
        // Names keep the map's iteration order in the sentence.
        val waitingForWifi = outcomes.filterValues { it == ManualRunOutcome.WAITING_FOR_WIFI }.keys.toList()
        val started = outcomes.values.count { it == ManualRunOutcome.STARTED }
        val alreadyQueued = outcomes.values.count { it == ManualRunOutcome.ALREADY_QUEUED }
        fun names(setNames: List<String>) = setNames.joinToString(", ") { labels[it] ?: it }
        // Order matters: any set waiting for Wi-Fi hides the started count, e.g. one STARTED and
        // one WAITING_FOR_WIFI reports only the waiting set.
        return when {
            // An empty map falls through to else and gets the same not-set-up report.
            outcomes.isNotEmpty() && outcomes.values.all { it == ManualRunOutcome.NOT_SET_UP } ->
                RunNowReport(UiText(R.string.dash_run_not_set_up), emptyList(), notSetUp = true)

            waitingForWifi.isNotEmpty() -> RunNowReport(
                UiText(R.string.dash_run_waiting_wifi, listOf(names(waitingForWifi))),
                waitingForWifi,
                notSetUp = false,
            )

            started > 0 -> RunNowReport(UiText(R.string.dash_run_started, listOf(started)), emptyList(), notSetUp = false)

            alreadyQueued > 0 -> RunNowReport(UiText(R.string.backup_already_queued), emptyList(), notSetUp = false)

            else -> RunNowReport(UiText(R.string.dash_run_not_set_up), emptyList(), notSetUp = true)
        }
    }
}
