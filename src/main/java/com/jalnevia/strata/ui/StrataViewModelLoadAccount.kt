package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * Fetches the signed-in user's account and publishes it to [_account].
 */
internal suspend fun StrataViewModel.loadAccountBody(showLoading: Boolean) {
    if (showLoading) _loading.value = true
    try {
        val user = repository.me()
        _account.value = user
        // The account is still published when no key is available; the event only adds a prompt.
        if (!user.key_available) emit(UiEvent.KeyMissing(user.username))
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
    } catch (e: IOException) {
        // Other failures are swallowed without notifying the user.
    } catch (e: IllegalArgumentException) {
    } catch (e: IllegalStateException) {
    } finally {
        // Cleared on every exit, cancellation included, but only when this call raised it.
        if (showLoading) _loading.value = false
    }
}
