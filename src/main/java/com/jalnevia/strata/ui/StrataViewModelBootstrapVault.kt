package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

// ── Vault artifact ────────────────────────────────────────────────────

private suspend fun StrataViewModel.runBootstrapVault(passphrase: String, busy: Boolean) {
    // Loading is toggled only when busy is set, so finally never clears a spinner this call did
    // not raise.
    if (busy) _loading.value = true
    try {
        val bundle = repository.bootstrapVault(passphrase)
        emit(UiEvent.VaultArtifact(
            "Secure vault ${bundle["vault_id"] ?: ""} ready on this device"))
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(username = session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Unauthorized errors end the session; other API errors only show a message.
        if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
        else message(e.message ?: "Request failed", error = true)
    } catch (e: IOException) {
        // A blank message falls back to the bare text, avoiding a dangling colon.
        message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" }
            ?: "Network problem", error = true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", error = true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", error = true)
    } finally {
        if (busy) _loading.value = false
    }
}
