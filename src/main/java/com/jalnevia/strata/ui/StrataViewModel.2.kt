package com.jalnevia.strata.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

class StrataViewModel : ViewModel() {
    suspend fun publishSnapshot(busy: Boolean, sourceUri: Uri) {
        if (busy) _loading.value = true
        try {
            val s = repository.publishSnapshot(sourceUri)
            emit(UiEvent.VaultArtifact(s))
        } catch (e: KeyMissingException) {
            // Without a session, the last saved username is used.
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            // An unauthorized API error ends the session like SessionExpiredException; other API
            // errors only show a message.
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again") else message(e.message ?: "Request failed", true)
        } catch (e: IOException) {
            // A blank message falls back to the plain text
            message(e.message?.takeUnless { it.isBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", true)
        } finally {
            // The flag is cleared only when this call set it, so a call with busy false leaves the
            // loading state as it found it.
            if (busy) _loading.value = false
        }
    }
}
