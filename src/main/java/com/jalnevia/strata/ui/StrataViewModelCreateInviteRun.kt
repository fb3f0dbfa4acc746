package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

// Creates an invite, refreshes the invite list and turns failures into UI messages or events.
private suspend fun StrataViewModel.createInviteRun(
    busy: Boolean,
    recipientUsername: String,
    wrappedShareKey: String,
) {
    if (busy) {
        _loading.value = true
    }
    try {
        val invite = repository.createInvite(
            recipientUsername.trim(),
            wrappedShareKey.trim(),
        )
        val inviteId = invite["invite_id"] ?: ""
        val to = invite["recipient_username"] ?: recipientUsername
        emit(UiEvent.VaultArtifact("Invite $inviteId ready for $to"))
        // If this refresh fails, the invite already exists but the catch blocks still show an
        // error.
        _invites.value = repository.listInvites()
    } catch (e: KeyMissingException) {
        val username = session?.username ?: settings.lastUsername
        emit(UiEvent.KeyMissing(username))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Unauthorized API errors end the session like SessionExpiredException.
        if (e.isUnauthorized()) expireSession(e.message ?: "Sign in again")
        else message(e.message ?: "Request failed", true)
    } catch (e: IOException) {
        // A blank message falls back to plain "Network problem".
        message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", true)
    } finally {
        // Cleared only when this call set it, so a non-busy call never hides a spinner it did not
        // start; finally also runs on cancellation.
        if (busy) _loading.value = false
    }
}
