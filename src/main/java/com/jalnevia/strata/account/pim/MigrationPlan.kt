/*
 * Lists the source contacts chosen for copying and how many were skipped.
 */
package com.jalnevia.strata.account.pim

data class MigrationPlan(
    val copies: List<SourceContact>,
    val skipped: Int,
)
