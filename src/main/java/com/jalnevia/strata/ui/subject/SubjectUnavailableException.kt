package com.jalnevia.strata.ui.subject

import java.io.IOException

/**
 * Thrown where the subjects could not be had. [kind] tells a caller why, so that "not available"
 * is not mistaken for "checked, none found".
 */
class SubjectUnavailableException(val kind: Kind, message: String) : IOException(message) {
    /**
     * True only for PREPARING, the one kind meaning the module is still arriving rather than a
     * result.
     */
    val preparing: Boolean
        get() = kind == Kind.PREPARING

    enum class Kind {
        /** Play Services is still getting the module. */
        PREPARING,

        /** The detector ran and found nothing. */
        NONE,

        /** Too large to process. */
        TOO_BIG,

        /** Anything else. */
        FAILED,
    }
}
