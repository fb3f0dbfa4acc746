package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.ShareUserRequest
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * Grant the user named in [request] access to the file identified by
 * [ShareUserRequest.path].
 *
 * On success we emit a `message` and refresh that file's grant list. On
 * expiry we drop to sign-in. On any other failure we emit an error
 * `message`, except for [KeyMissingException], which emits a
 * [UiEvent.KeyMissing] prompt with the session username.
 *
 * [workingFlag] controls the screen-level `loading` spinner: when `true` it
 * flips `loading` on during the call and off in `finally`.
 *
 * [SessionExpiredException] and [StrataApiException] with
 * [StrataApiException.isUnauthorized] both funnel through [expireSession] to
 * the sign-in screen.
 */
internal suspend fun StrataViewModel.runShareWithUser(workingFlag: Boolean, request: ShareUserRequest) {
    // With false, `loading` is never touched here, so the spinner is left to whoever set it.
    if (workingFlag) _loading.value = true
    try {
        repository.shareWithUser(request)
        // The success message goes out before the grant reload, so if listGrants throws, the user
        // sees the success message and then an error message.
        message("Shared with ${request.username}")
        // Re-read the file's grant list so the sheet shows the new grant.
        _grants.value = request.path to repository.listGrants(request.path)
    } catch (e: KeyMissingException) {
        // Prompt for the missing key, naming the signed-in or last-used account.
        val userForPrompt = session?.username ?: settings.lastUsername
        emit(UiEvent.KeyMissing(userForPrompt))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // A 401 bounces to sign-in; other API errors stay on screen.
        if (e.isUnauthorized()) expireSession(e.message ?: "Sign in again")
        else message(e.message ?: "Request failed", true)
    } catch (e: IOException) {
        // A null or blank message falls back to plain "Network problem" rather than a dangling
        // "Network problem: ".
        message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", true)
    } finally {
        // This runs on every exit, including exceptions that no branch catches, so a spinner
        // turned on above is always turned off.
        if (workingFlag) _loading.value = false
    }
}
