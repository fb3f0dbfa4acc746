package com.jalnevia.strata.backup

/** The result [ManualRunPolicy] reports for a manual run. */
enum class ManualRunOutcome {
    /** Enqueue it now. */
    STARTED,
    /** A run for this destination is already queued/running — leave it be. */
    ALREADY_QUEUED,
    /** The run needs an unmetered network and we aren't on one — wait for it. */
    WAITING_FOR_WIFI,
    /**
     * ManualRunPolicy.outcome never returns this value.
     */
    NOT_SET_UP,
}
