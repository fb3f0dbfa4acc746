package com.jalnevia.strata.nativebridge

/**
 * Why a requested capability is not currently granted.
 */
enum class DenialCause {
    /** Granted. */
    GRANTED,

    /** Plain denial. */
    DENIED,

    /** Denied after an earlier ask, with no rationale to show. */
    DENIED_PERMANENTLY,

    /** Possibly held back by Android 13+ restricted settings. */
    RESTRICTED_SETTING,
}
