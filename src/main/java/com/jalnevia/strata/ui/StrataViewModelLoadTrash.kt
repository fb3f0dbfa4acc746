package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

internal suspend fun StrataViewModel.loadTrashRun(busy: Boolean) {
    if (busy) _loading.value = true
    try {
        // Unauthorized API errors end the session as an expired one would, rather than showing a
        // message.
        _trashPage.value = repository.dashboard().trash()
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        if (e.isUnauthorized())
            expireSession(e.message ?: "Sign in again")
        else
            message(e.message ?: "Request failed", isError = true)
    } catch (e: IOException) {
        // A null or blank cause gives "Network problem", and a cause of "timeout" gives "Network
        // problem: timeout".
        message("Network problem${e.message?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()}", isError = true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", isError = true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", isError = true)
    } finally {
        // Clears loading on every exit, even for exceptions not caught above.
        if (busy) _loading.value = false
    }
}
