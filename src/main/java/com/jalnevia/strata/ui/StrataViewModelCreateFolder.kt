package com.jalnevia.strata.ui

import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

// ── File ops ──────────────────────────────────────────────────────────

private suspend fun StrataViewModel.runCreateFolder(
    busy: Boolean,
    where: DriveLocation,
    clean: String,
) {
    if (busy) _loading.value = true
    try {
        repository.createFolder(where.childPath(clean))
        message("Folder \"$clean\" created")
        // Refreshes the listing after the create. If this fails, the folder already exists and the
        // success message has been shown, yet an error still follows.
        _entries.value = repository.listFiles(where)
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(username = session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Unauthorized API errors expire the session instead of showing a message.
        if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
        else message(e.message ?: "Request failed", error = true)
    } catch (e: IOException) {
        message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" }
            ?: "Network problem", error = true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", error = true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", error = true)
    } finally {
        // Cleared only when this call set it, matching the guard on entry.
        if (busy) _loading.value = false
    }
}
