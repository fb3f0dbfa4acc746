package com.jalnevia.strata.account

/** What a migration copied and skipped. */
data class MigrationResult(
    val contactsCopied: Int,
    val contactsSkipped: Int,
    val eventsCopied: Int,
    val eventsSkipped: Int,
    /** The raw contact rows this run inserted. */
    val copiedRawContactIds: List<Long>,
)
