package com.jalnevia.strata.organize

import com.jalnevia.strata.data.ServerJob

/** What the server knows about a run. */
data class OrganizeSnapshot(
    val run: OrganizeRun,
    /** The plan, if there is one. */
    val plan: OrganizePlan?,
    /** The server job, if there is one. */
    val job: ServerJob?,
)
