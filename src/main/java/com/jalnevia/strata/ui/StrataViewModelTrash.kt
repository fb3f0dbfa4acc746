package com.jalnevia.strata.ui

import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * Queues a trash operation for one entry, replays the queue and refreshes the listing.
 */
internal suspend fun StrataViewModel.trashEntry(busy: Boolean, path: String, name: String, where: DriveLocation) {
    if (busy) _loading.value = true
    try {
        repository.queuePathOperation("trash", path)
        repository.replayQueuedOperations()
        message("$name moved to trash")
        // Runs only after the replay succeeds, so on failure the previous listing stays shown.
        _entries.value = repository.listFiles(where)
    } catch (_: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Unauthorized API errors end the session like an expired one; other errors only show a
        // message.
        if (e.isUnauthorized()) {
            expireSession(e.message ?: "Sign in again")
        } else {
            message(e.message ?: "Request failed", isError = true)
        }
    } catch (e: IOException) {
        // A blank exception message falls back to plain "Network problem".
        message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", isError = true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", isError = true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", isError = true)
    } finally {
        // Clears the flag only when this call set it, including after any failure.
        if (busy) _loading.value = false
    }
}
