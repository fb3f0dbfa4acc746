package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

internal suspend fun StrataViewModel.runLoadVersions(busy: Boolean, path: String) {
    // Only busy calls toggle loading; the finally block resets it on every exit, errors included.
    if (busy) _loading.value = true
    try {
        // The list is stored with its path, so observers know which path it belongs to.
        _versions.value = path to repository.dashboard().versions(path)
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Unauthorized API errors end the session, just like an expired one.
        if (e.isUnauthorized) {
            expireSession(e.message ?: "Sign in again")
        } else {
            message(e.message ?: "Request failed", isError = true)
        }
    } catch (e: IOException) {
        val d = e.message?.takeIf { it.isNotBlank() }
        message(if (d != null) "Network problem: $d" else "Network problem", isError = true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", isError = true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", isError = true)
    } finally {
        if (busy) _loading.value = false
    }
}
