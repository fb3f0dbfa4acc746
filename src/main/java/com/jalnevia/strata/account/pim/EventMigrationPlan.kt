package com.jalnevia.strata.account.pim

/**
 * The outcome of an event migration: the events to install as local copies,
 * and how many entries were skipped.
 */
data class EventMigrationPlan(
    /** Events to install as local copies. */
    val copies: List<PimEvent>,
    /** Number of entries skipped. */
    val skipped: Int,
)
