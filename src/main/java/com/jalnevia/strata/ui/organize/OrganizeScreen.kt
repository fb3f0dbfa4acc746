package com.jalnevia.strata.ui.organize

import com.jalnevia.strata.organize.OrganizeResult
import com.jalnevia.strata.organize.OrganizeReview

/** The Organize wizard's screens. */
sealed class OrganizeScreen {
    /** Choosing the run's options. */
    object Options : OrganizeScreen()

    /** A run is being requested. */
    object Starting : OrganizeScreen()

    /** A run is being applied; its progress. */
    data class Applying(val done: Long, val total: Long) : OrganizeScreen()

    /** The review of a run, with the entries the user has collapsed. */
    data class Review(
        val review: OrganizeReview,
        val collapsed: Set<String>,
    ) : OrganizeScreen()

    /** Finished; [result] is the outcome of the run [runId]. */
    data class Finished(val runId: String, val result: OrganizeResult) : OrganizeScreen()

    /** The run could not start or failed before completing. */
    data class Failed(val message: String?, val unavailable: Boolean) : OrganizeScreen()
}
