package com.jalnevia.strata.restore

import java.util.Locale

/** The keys contacts are compared by, so one person written two ways counts once. */
object ContactsMerge {

    /** The digits of a phone number: "+49 (30) 123-45" gives "493012345"; no digits give "". */
    fun normalizePhone(value: String): String = value.filter { it in '0'..'9' }

    /** An e-mail address trimmed and lowercased. */
    fun normalizeEmail(value: String): String = value.trim().lowercase(Locale.ROOT)

    /** A name trimmed and lowercased, with runs of whitespace made one space. */
    fun normalizeName(value: String): String =
        value.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
}
