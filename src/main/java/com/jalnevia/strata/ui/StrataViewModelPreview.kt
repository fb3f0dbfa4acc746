package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

internal suspend fun StrataViewModel.runPreview(
    busy: Boolean,
    path: String,
    owner: String,
    name: String,
) {
    // Loading is set only when busy, and the finally block clears it whatever the outcome.
    if (busy) _loading.value = true
    try {
        val plain = repository.downloadToCache(path, owner)
        // This is emitted only after the download returns; a caught failure emits a message or
        // event instead.
        emit(UiEvent.PreviewReady(name, plain, path, owner))
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        if (e.isUnauthorized) {
            expireSession(e.message ?: "Sign in again")
        } else {
            message(e.message ?: "Request failed", isError = true)
        }
    } catch (e: IOException) {
        // A blank detail is dropped, so the text never ends with an empty colon.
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
