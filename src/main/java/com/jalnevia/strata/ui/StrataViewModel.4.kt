package com.jalnevia.strata.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException
import kotlinx.coroutines.launch

class StrataViewModel : ViewModel() {

    // Runs the block on the view model scope, toggling the loading flag and turning failures into UI messages.
    private inline fun run(busy: Boolean = true, crossinline block: suspend () -> Unit) {
        viewModelScope.launch {
            if (busy) {
                _loading.value = true
            }
            try {
                block()
            } catch (e: KeyMissingException) {
                emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
            } catch (e: SessionExpiredException) {
                expireSession(e.message ?: "Your session ended")
            } catch (e: StrataApiException) {
                // An unauthorized API error ends the session instead of showing a message.
                if (e.isUnauthorized) {
                    expireSession(e.message ?: "Sign in again")
                } else {
                    message(e.message ?: "Request failed", true)
                }
            } catch (e: IOException) {
                // A missing or blank message falls back to plain "Network problem".
                message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
            } catch (e: IllegalArgumentException) {
                message(e.message ?: "Invalid input", true)
            } catch (e: IllegalStateException) {
                message(e.message ?: "Something went wrong", true)
            } finally {
                // Runs whether the block finishes or throws, so the loading flag is always
                // cleared; calls with busy false leave it untouched.
                if (busy) {
                    _loading.value = false
                }
            }
        }
    }

    fun rename(path: String, newTitle: String, where: DriveLocation) {
        // Trimmed once so the stored title and the confirmation text match.
        val clean = newTitle.trim()
        run {
            repository.rename(path, clean)
            message("Renamed to \"$clean\"")
            // Reloads the listing so it shows the new name; if rename throws, this and the message
            // are skipped.
            _entries.value = repository.listFiles(where)
        }
    }

}
