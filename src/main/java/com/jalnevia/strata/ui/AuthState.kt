package com.jalnevia.strata.ui

import com.jalnevia.strata.data.SessionBundle

/** The authentication state of the UI. */
sealed class AuthState {
    /** Sign-in screen; [prefillUsername] is the username to pre-fill. */
    data class SignedOut(
        val prefillUsername: String,
        val notice: String? = null,
        /** Whether an authenticator code is required for sign-in. */
        val mfaRequired: Boolean = false,
    ) : AuthState()

    /** A request is in flight. */
    data class Busy(val message: String) : AuthState()

    /** Signed in with [session]. */
    data class SignedIn(val session: SessionBundle) : AuthState()
}
