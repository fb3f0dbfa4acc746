package com.jalnevia.strata.update

/**
 * Three outcomes: install now, leave it to the named store, or refuse with a reason.
 */
sealed class AutoInstall {
    /** The update may be installed automatically. */
    object Yes : AutoInstall()

    /** A store named itself as this app's installer. */
    data class Store(val installer: String) : AutoInstall()

    /** The update cannot be installed automatically, for the given reason. */
    data class No(val reason: String) : AutoInstall()
}
