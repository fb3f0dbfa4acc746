package com.jalnevia.strata.account.pim

import com.jalnevia.strata.restore.ContactsMerge
import java.util.Locale

/**
 * Normalized merge keys for contact values.
 *
 * Distinct from [PimNames], which derives the resource *name* from a UID.
 */
public object PimKeys {

    /** A normalized phone key. */
    public fun phone(value: String): String = ContactsMerge.normalizePhone(value).ifEmpty {
        // Nothing left after phone normalization: fall back to a trim-lowercased key.
        value.trim().lowercase()
    }

    /** A normalized email key. */
    public fun email(value: String): String = ContactsMerge.normalizeEmail(value)

    /** A normalized address key — the formatted string, lowercased with whitespace runs collapsed. */
    public fun address(value: PostalAddress): String =
        value.formatted.lowercase().replace(Regex("\\s+"), " ")

    /** A normalized URL key — trimmed and trailing-slash-stripped, lowercased. */
    public fun url(value: String): String = value.trim().trimEnd('/').lowercase()
}
