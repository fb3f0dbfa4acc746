package com.jalnevia.strata.ui.backup

/**
 * What the Run-now result shows. [text] is the sentence in the card; [waitingForWifi] names the
 * sets parked until Wi-Fi; [notSetUp] is true when nothing was set up to run.
 */
data class RunNowReport(val text: UiText, val waitingForWifi: List<String>, val notSetUp: Boolean)
