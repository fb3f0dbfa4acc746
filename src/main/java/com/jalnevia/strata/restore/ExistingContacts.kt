package com.jalnevia.strata.restore

/** The contacts already present, as the normalized keys [ContactsMerge] compares. */
data class ExistingContacts(
    val phones: Set<String>,
    val emails: Set<String>,
    val names: Set<String>,
)
