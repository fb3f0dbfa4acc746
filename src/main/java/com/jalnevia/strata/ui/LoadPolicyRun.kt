package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/** Loads the sharing policy; error texts are worked out but not shown to the user. */
private suspend fun StrataViewModel.loadPolicyRun(busy: Boolean, force: Boolean) {
    // Only a busy load drives the loading flag; the finally block clears it even when an error is
    // rethrown.
    if (busy) _loading.value = true
    try {
        _policy.value = repository.sharingPolicy(force)
    } catch (te: Throwable) {
        when (te) {
            is KeyMissingException -> {
                // With no session, the last username stored in settings names the account.
                emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
                null
            }
            is SessionExpiredException -> {
                expireSession(te.message ?: "Your session ended")
                null
            }
            is StrataApiException -> {
                // An unauthorized API error ends the session just like SessionExpiredException.
                if (te.isUnauthorized()) {
                    expireSession(te.message ?: "Sign in again")
                    null
                } else {
                    te.message
                }
            }
            is IOException -> te.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" }
            is IllegalArgumentException -> te.message
            is IllegalStateException -> te.message
            else -> throw te
        }
    } finally {
        if (busy) _loading.value = false
    }
}
