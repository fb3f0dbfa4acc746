package com.jalnevia.strata.account.pim

/**
 * A contact in normalized form. Properties that are not mapped to a field are kept
 * verbatim in [extraLines].
 */
data class PimContact(
    /** A stable local id (the vCard `UID` value). */
    val uid: String,
    /** Display name — `FN:`. */
    val formattedName: String,
    // Structured name components; each can independently be absent.
    val familyName: String? = null,
    val givenName: String? = null,
    val middleName: String? = null,
    val prefix: String? = null,
    val suffix: String? = null,
    val phones: List<Typed> = emptyList(),
    val emails: List<Typed> = emptyList(),
    val addresses: List<PostalAddress> = emptyList(),
    val organization: String? = null,
    val department: String? = null,
    /** Job title (`TITLE:`) — distinct from the display name. */
    val title: String? = null,
    val note: String? = null,
    /** `BDAY:` — vCard value, kept opaque. */
    val birthday: String? = null,
    val urls: List<String> = emptyList(),
    /** Properties that were not mapped, kept verbatim. */
    val extraLines: List<String> = emptyList(),
    val version: String = "4.0",
)
