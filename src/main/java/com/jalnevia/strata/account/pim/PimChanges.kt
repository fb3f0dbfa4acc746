/*
 * A batch of changes paired with a sync token and a flag for further batches.
 */
package com.jalnevia.strata.account.pim

data class PimChanges(
    val syncToken: String,
    val more: Boolean,
    val changes: List<PimChange>,
)
