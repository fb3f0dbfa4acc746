package com.jalnevia.strata.ui

import com.jalnevia.strata.data.DashboardJson
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

// Only key and session problems are surfaced here; other failures are not shown to the user.
internal suspend fun StrataViewModel.loadUsageRun(busy: Boolean) {
    if (busy) _loading.value = true
    try {
        // A null usage result clears any earlier value rather than keeping it.
        _usage.value = repository.dashboard().usage()
            ?.let { DashboardJson.usage(it) }
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Unauthorized API errors end the session as an expired one would.
        if (e.isUnauthorized())
            expireSession(e.message ?: "Sign in again")
        else
            e.message
    } catch (e: IOException) {
        e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" }
    } catch (e: IllegalArgumentException) {
        e.message
    } catch (e: IllegalStateException) {
        e.message
    } finally {
        // Clears loading on every exit, even for exceptions not caught above.
        if (busy) _loading.value = false
    }
}
