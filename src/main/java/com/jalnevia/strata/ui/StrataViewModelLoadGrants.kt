package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * Loads the grants for [path] and publishes them, paired with the path, to [_grants].
 */
internal suspend fun StrataViewModel.loadGrantsBody(showLoading: Boolean, path: String) {
    if (showLoading) _loading.value = true
    try {
        // The path lets observers tell which path these grants belong to; a failure leaves the
        // previous pair in place.
        _grants.value = path to repository.listGrants(path)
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
        // Cleared on every exit, but only when this call raised it.
        if (showLoading) _loading.value = false
    }
}
