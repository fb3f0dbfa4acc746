package com.jalnevia.strata.organize

/** The run record a snapshot carries. */
data class OrganizeRun(
    val runId: String,
    val state: String,
    val path: String,
    val createdAtMs: Long?,
    val appliedAtMs: Long?,
    val undoUntilMs: Long?,
    val canUndo: Boolean,
    val summary: OrganizeSummary,
    val result: OrganizeResult,
) {
    /** Run states. */
    companion object {
        /**
         * States are matched by exact, case-sensitive string equality; any state not listed here
         * makes both planning and reviewable false.
         */
        const val PLANNING = "planning"
        const val PLANNED = "planned"
        const val APPLYING = "applying"
        const val APPLIED = "applied"
        const val UNDOING = "undoing"
        const val UNDONE = "undone"
        const val FAILED = "failed"
    }

    /** The plan is still being built. */
    val planning: Boolean get() = state == PLANNING

    /** The run is still planning or planned, so its ops can be reviewed. */
    val reviewable: Boolean get() = state == PLANNING || state == PLANNED
}
