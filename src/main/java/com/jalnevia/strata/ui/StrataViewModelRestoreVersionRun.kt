package com.jalnevia.strata.ui

import android.app.Application
import com.jalnevia.strata.R
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

suspend fun StrataViewModel.restoreVersionRun(
    busy: Boolean,
    path: String,
    versionId: String,
    asCopy: Boolean,
) {
    if (busy) {
        _loading.value = true
    }
    try {
        val j = repository.dashboard().restoreVersion(path, versionId, asCopy)
        // A copy may land at a new path, so the message names the returned "path"; when it is
        // missing or not a primitive, the original path is shown.
        val restored = j.get("path")?.takeIf { it.isJsonPrimitive }?.asString ?: path
        message(getApplication<Application>().getString(R.string.dash_versions_restored, restored))
        // The version list stays keyed to the original path, not the restored one.
        _versions.value = path to repository.dashboard().versions(path)
        refreshEntries()
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Unauthorized API errors end the session instead of showing a message.
        if (e.isUnauthorized()) expireSession(e.message ?: "Sign in again")
        else message(e.message ?: "Request failed", error = true)
    } catch (e: IOException) {
        message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", error = true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", error = true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", error = true)
    } finally {
        // Cleared only if this call set it, and even when the request fails.
        if (busy) _loading.value = false
    }
}
