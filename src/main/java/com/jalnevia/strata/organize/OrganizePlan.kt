package com.jalnevia.strata.organize

/** A planned run: its ops and their summary. */
data class OrganizePlan(
    val revision: Int,
    val path: String,
    val recursive: Boolean,
    val files: Int,
    val notConsidered: Int,
    val scriber: ScriberProgress,
    val ops: List<OrganizeOp>,
    val summary: OrganizeSummary,
)
