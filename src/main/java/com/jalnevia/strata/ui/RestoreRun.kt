package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * Restores one item from the trash back to the drive root, then reloads the trash.
 * When `showLoading` is set, the loading flag is raised for the whole call and cleared
 * on every path. Failures are reported as messages or session/key events.
 */
internal suspend fun StrataViewModel.restoreRun(showLoading: Boolean, name: String) {
    if (showLoading) _loading.value = true
    try {
        repository.restoreFromTrash(name)
        message("$name restored to the drive root")
        // The trash is reloaded only after a successful restore; on failure the old list stays.
        _trash.value = repository.listTrash()
    } catch (e: KeyMissingException) {
        // Without a session, the last saved username is used.
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // An unauthorized API error ends the session just like an expired one.
        if (e.isUnauthorized()) expireSession(e.message ?: "Sign in again")
        else message(e.message ?: "Request failed", isError = true)
    } catch (e: IOException) {
        // A blank message is dropped, so a timeout reads "Network problem: timeout" but an empty
        // one reads just "Network problem".
        message("Network problem${e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}", isError = true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", isError = true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", isError = true)
    } finally {
        if (showLoading) _loading.value = false
    }
}
