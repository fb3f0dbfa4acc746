package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * Error-mapping wrapper for the ViewModel's suspending actions: routes
 * missing-key and auth-death to their dedicated UI signals and falls through
 * to [onError] otherwise. When [busy], flips [_loading] true just before
 * calling [block] and back false once it finishes in any branch (success,
 * handled error or rethrown failure).
 */
internal suspend fun StrataViewModel.runBlock(
    busy: Boolean,
    block: suspend () -> Unit,
    onError: (String) -> Unit,
) {
    if (busy) _loading.value = true
    try {
        block()
    } catch (e: KeyMissingException) {
        // Without an active session, the last saved username is used.
        val username = session?.username ?: settings.lastUsername
        emit(UiEvent.KeyMissing(username))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Unauthorized API errors end the session, as SessionExpiredException does, instead of
        // reaching onError.
        if (e.isUnauthorized()) {
            expireSession(e.message ?: "Sign in again")
        } else {
            onError(e.message ?: "Request failed")
        }
    } catch (e: IOException) {
        // A blank message counts as absent, so the text never ends in a bare colon.
        val detail = e.message?.takeIf { it.isNotBlank() }
        onError(if (detail != null) "Network problem: $detail" else "Network problem")
    } catch (e: IllegalArgumentException) {
        onError(e.message ?: "Invalid input")
    } catch (e: IllegalStateException) {
        onError(e.message ?: "Something went wrong")
    } finally {
        // Calls with busy false leave the loading flag untouched.
        if (busy) _loading.value = false
    }
}
