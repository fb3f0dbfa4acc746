/*
 * Carries a merged value and a flag saying whether the merge hit a conflict.
 */
package com.jalnevia.strata.account.pim

data class MergeOutcome<T>(
    val merged: T,
    val conflict: Boolean,
)
