package com.jalnevia.strata.ui

import com.jalnevia.strata.data.DownloadSink
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/** Saves an entry to Downloads and tells the UI what was saved and where. */
internal suspend fun StrataViewModel.download(busy: Boolean, path: String, owner: String) {
    // The loading flag changes only when busy is true, and the finally block clears it on every
    // exit.
    if (busy) _loading.value = true
    try {
        val saved = repository.downloadToDownloads(path, owner) as DownloadSink.Saved
        emit(UiEvent.Downloaded(saved.displayName, saved.location))
    } catch (e: KeyMissingException) {
        // Without an active session, the last username from settings is reported.
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        if (e.isUnauthorized) expireSession(e.message ?: "Sign in again") else message(e.message ?: "Request failed", true)
    } catch (e: IOException) {
        // A null or blank message shows plain "Network problem" with no dangling colon.
        val detail = e.message?.takeIf { it.isNotBlank() }
        message(if (detail != null) "Network problem: $detail" else "Network problem", true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", true)
    } finally {
        if (busy) _loading.value = false
    }
}
