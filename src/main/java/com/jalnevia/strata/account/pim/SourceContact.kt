package com.jalnevia.strata.account.pim

/**
 * A parsed contact together with the raw contact it was read from.
 */
data class SourceContact(
    /** Id of the raw contact this contact was read from. */
    val rawContactId: Long,
    /** The account type this contact came from. */
    val accountType: String?,
    val contact: PimContact,
)
