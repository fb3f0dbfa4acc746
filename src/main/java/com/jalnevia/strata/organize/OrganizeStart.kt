package com.jalnevia.strata.organize

import com.jalnevia.strata.data.ServerJob

/** What kicking off a run hands back: the new run's id, its job's id, and the job if one came with it. */
data class OrganizeStart(val runId: String, val jobId: String, val job: ServerJob?)
