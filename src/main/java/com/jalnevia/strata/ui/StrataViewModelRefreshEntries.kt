package com.jalnevia.strata.ui

import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/** Reloads the entries at [where], reporting failures and whether the key needs unlocking. */
internal suspend fun StrataViewModel.runRefreshEntries(
    where: DriveLocation,
    busy: Boolean,
) {
    if (busy) _loading.value = true
    try {
        // Own files only: queued operations are replayed before the drive is listed. A missing
        // key is rethrown so the unlock can be prompted; any other failure is ignored so the
        // listing still runs.
        if (where.isOwn) {
            runCatching { repository.replayQueuedOperations() }
                .onFailure { if (it is KeyMissingException) throw it }
        }
        // Entries are replaced only after listFiles returns, so any failure leaves the previous
        // list showing.
        _entries.value = repository.listFiles(where)
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // An unauthorized API error ends the session like SessionExpiredException; other API
        // errors are only reported.
        if (e.isUnauthorized) {
            expireSession(e.message ?: "Sign in again")
        } else {
            message(e.message ?: "Request failed", error = true)
        }
    } catch (e: IOException) {
        // A blank or missing message falls back to plain "Network problem" rather than a dangling
        // prefix.
        message(
            e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem",
            error = true,
        )
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", error = true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", error = true)
    } finally {
        // Loading is only touched when busy, so a quiet refresh never clears it.
        if (busy) _loading.value = false
    }
}
