package com.jalnevia.strata.account.pim

/**
 * A postal address. Fields follow the vCard ADR structure.
 */
data class PostalAddress(
    val type: String,
    val poBox: String = "",
    val extended: String = "",
    val street: String = "",
    val locality: String = "",
    val region: String = "",
    val postalCode: String = "",
    val country: String = "",
) {
    /** All parts joined on one line; empty parts are dropped, so an all-blank address stays blank. */
    val formatted: String
        get() = listOf(poBox, extended, street, locality, region, postalCode, country)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(", ")

    /**
     * True when every part is blank or whitespace, because formatted trims and drops them; type is
     * not considered.
     */
    val isEmpty: Boolean get() = formatted.isEmpty()
}
