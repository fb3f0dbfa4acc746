package com.jalnevia.strata.ui

import androidx.lifecycle.viewModelScope
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.ShareLink
import com.jalnevia.strata.data.StrataApiException
import kotlinx.coroutines.launch
import java.io.IOException

fun StrataViewModel.revokeLink(
    link: ShareLink,
    showLoading: Boolean,
) = viewModelScope.launch {
    if (showLoading) {
        _loading.value = true
    }
    try {
        repository.revokeLink(link.id)
        message("Link revoked")
        _links.value = repository.listLinks()
        // Refresh the grants list only when one is currently shown
        _grants.value?.first?.let { entityId ->
            _grants.value = entityId to repository.listGrants(entityId)
        }
    } catch (keyMissing: KeyMissingException) {
        // Falls back to the last username when no session exists.
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (expired: SessionExpiredException) {
        expireSession(expired.message ?: "Your session ended")
    } catch (apiError: StrataApiException) {
        // An unauthorized API error ends the session like an expiry instead of showing a message.
        if (apiError.isUnauthorized) {
            expireSession(apiError.message ?: "Sign in again")
        } else {
            message(apiError.message ?: "Request failed", true)
        }
    } catch (ioError: IOException) {
        // A blank message counts as absent, so the text never ends in a bare "Network problem: ".
        val detail = ioError.message?.takeIf { it.isNotBlank() }
        message(if (detail != null) "Network problem: $detail" else "Network problem", true)
    } catch (invalid: IllegalArgumentException) {
        message(invalid.message ?: "Invalid input", true)
    } catch (badState: IllegalStateException) {
        message(badState.message ?: "Something went wrong", true)
    } finally {
        // Clears the flag only when this call set it, so a silent revoke never ends a spinner
        // owned by another request.
        if (showLoading) {
            _loading.value = false
        }
    }
}
