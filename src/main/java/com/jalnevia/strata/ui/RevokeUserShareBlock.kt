package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.ShareContract
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/** Revokes a user's access to [path], then reloads the grants for that path. */
suspend fun revokeUserShareBlock(busy: Boolean, model: StrataViewModel, path: String, username: String) {
    if (busy) model._loading.value = true
    try {
        val req = ShareContract.revokeUserShareRequest(path, username)
        model.repository.shareWithUser(req)
        model.message("Removed $username's access")
        // Grants reload only after the revoke succeeds; if the reload fails, the success message
        // has already been shown.
        model._grants.value = path to model.repository.listGrants(path)
    } catch (e: KeyMissingException) {
        val who = model.session?.username ?: model.settings.lastUsername
        model.emit(UiEvent.KeyMissing(who))
    } catch (e: SessionExpiredException) {
        model.expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Unauthorized API errors end the session instead of showing an error message.
        if (e.isUnauthorized()) model.expireSession(e.message ?: "Sign in again") else model.message(e.message ?: "Request failed", true)
    } catch (e: IOException) {
        model.message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
    } catch (e: IllegalArgumentException) {
        model.message(e.message ?: "Invalid input", true)
    } catch (e: IllegalStateException) {
        model.message(e.message ?: "Something went wrong", true)
    } finally {
        // Runs on every exit, so a failure never leaves loading switched on; it only clears what
        // busy switched on.
        if (busy) model._loading.value = false
    }
}
