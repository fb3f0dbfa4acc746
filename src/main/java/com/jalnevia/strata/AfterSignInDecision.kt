package com.jalnevia.strata

import com.jalnevia.strata.identity.IdentityDecision

/** Runs the identity check after sign-in; null when the check fails. */
internal class AfterSignInDecision(private val activity: StrataActivity) {
    /**
     * runCatching also catches CancellationException, so a cancelled check returns null too.
     */
    suspend operator fun invoke(): IdentityDecision? =
        runCatching { activity.identityChecker.check() }.getOrNull()
}
