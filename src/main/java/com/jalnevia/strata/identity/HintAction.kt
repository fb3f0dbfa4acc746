package com.jalnevia.strata.identity

/**
 * What the restore hint asks the app shell to do.
 */
sealed class HintAction {
    /** Nothing to do. */
    object None : HintAction()

    /** A sign-in prefill to deliver; it carries no password. */
    data class PrefillSignIn(
        val serverUrl: String,
        val username: String,
        val previousDeviceId: String?,
        val previousName: String?,
    ) : HintAction()
}
