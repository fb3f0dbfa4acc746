package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

private suspend fun StrataViewModel.loadSharedWithMeRun(busy: Boolean) {
    if (busy) _loading.value = true
    try {
        _sharedWithMe.value = repository.listSharedWithMe()
    } catch (te: Throwable) {
        // Each listed error becomes a user message or a session end; any other throwable is
        // rethrown.
        when (te) {
            is KeyMissingException ->
                emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
            is SessionExpiredException -> expireSession(te.message ?: "Your session ended")
            is StrataApiException ->
                if (te.isUnauthorized()) expireSession(te.message ?: "Sign in again")
                else message(te.message ?: "Request failed", isError = true)
            is IOException ->
                message(
                    te.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem",
                    isError = true
                )
            is IllegalArgumentException -> message(te.message ?: "Invalid input", isError = true)
            is IllegalStateException -> message(te.message ?: "Something went wrong", isError = true)
            else -> throw te
        }
    } finally {
        // Cleared here so a rethrown error cannot leave loading stuck on.
        if (busy) _loading.value = false
    }
}
