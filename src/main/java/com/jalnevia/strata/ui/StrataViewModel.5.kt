package com.jalnevia.strata.ui

import android.net.Uri
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * Queues each of [uploads] for [where], replays the queued operations and refreshes the listing.
 * Failures are reported as messages or session events; the loading flag is cleared afterwards.
 */
private suspend fun StrataViewModel.runUpload(
    showLoading: Boolean,
    uploads: List<Uri>,
    label: String,
    where: DriveLocation,
    errorContext: String,
) {
    if (showLoading) _loading.value = true
    try {
        // An empty path is passed as null. Every upload is queued before the single replay.
        for (uri in uploads) repository.queueUpload(uri, where.path.ifEmpty { null })
        repository.replayQueuedOperations()
        message("Uploaded $label")
        // The listing is refreshed only after the replay succeeds, so any caught failure leaves
        // the previous entries shown.
        _entries.value = repository.listFiles(where)
    } catch (error: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (error: SessionExpiredException) {
        expireSession(error.message ?: "Your session ended")
    } catch (error: StrataApiException) {
        // Unauthorized API errors end the session instead of showing an upload message.
        if (error.isUnauthorized) expireSession(error.message ?: "Sign in again")
        else message("Upload of $errorContext queued for retry: ${error.message ?: "Request failed"}", isError = true)
    } catch (error: IOException) {
        // A null or blank message adds no suffix; a message "timeout" gives "Network problem:
        // timeout".
        val detail = error.message?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
        message("Upload of $errorContext queued for retry: Network problem$detail", isError = true)
    } catch (error: IllegalArgumentException) {
        message("Upload of $errorContext queued for retry: ${error.message ?: "Invalid input"}", isError = true)
    } catch (error: IllegalStateException) {
        message("Upload of $errorContext queued for retry: ${error.message ?: "Something went wrong"}", isError = true)
    } finally {
        // Cleared only when this call set it.
        if (showLoading) _loading.value = false
    }
}
