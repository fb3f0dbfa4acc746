package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * busy only decides whether this call drives _loading. The finally block resets it on every exit,
 * including cancellation, so a failed load never leaves it stuck true.
 */
internal suspend fun StrataViewModel.loadInvites(busy: Boolean) {
    if (busy) {
        _loading.value = true
    }
    try {
        _invites.value = repository.listInvites()
    } catch (e: KeyMissingException) {
        // Falls back to the last saved username when there is no live session, so the event still
        // carries a name.
        val u = session?.username ?: settings.lastUsername
        emit(UiEvent.KeyMissing(u))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Only session problems are acted on; other failures are not shown to the user.
        if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
        else e.message
    } catch (e: IOException) {
        e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" }
    } catch (e: IllegalArgumentException) {
        e.message
    } catch (e: IllegalStateException) {
        e.message
    } finally {
        if (busy) {
            _loading.value = false
        }
    }
}
