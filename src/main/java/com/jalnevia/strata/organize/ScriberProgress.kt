package com.jalnevia.strata.organize

/**
 * Where the indexer stands — reading in the background, caught up, or not reading at all — with how
 * many of the files it has reviewed so far.
 */
data class ScriberProgress(
    val state: String,
    val reviewed: Int,
    val total: Int,
    val message: String?,
) {
    /**
     * Waiting counts as working too, so a queued indexer already reads as busy; every other state,
     * including partial, reads as idle.
     */
    val working: Boolean get() = state == WAITING || state == WORKING

    companion object {
        const val DONE = "done"
        const val PARTIAL = "partial"
        const val SKIPPED = "skipped"
        const val WAITING = "waiting"
        const val WORKING = "working"
        const val OFF = "off"
        const val STOPPED = "stopped"
        const val UNAVAILABLE = "unavailable"

        /** Skipped, with nothing reviewed and no message. */
        val NONE = ScriberProgress(state = SKIPPED, reviewed = 0, total = 0, message = null)
    }
}
