package com.jalnevia.strata.ui.albums

/** Indexing progress and state. */
data class IndexStatus(
    val indexed: Int,
    val total: Int,
    val remaining: Int,
    /** Raw state string; "done", "busy" and the "unavailable" prefix are recognised below. */
    val state: String,
) {
    /**
     * Also done when every counted item is indexed, whatever the state string says; with zero
     * total only "done" counts.
     */
    val done: Boolean get() = state == "done" || (total > 0 && remaining == 0)
    val unavailable: Boolean get() = state.startsWith("unavailable")
    val busy: Boolean get() = state == "busy"
}
