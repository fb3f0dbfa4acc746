package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * When busy is false, _loading is never touched. A call made while another load is running cannot
 * clear that load's flag early.
 */
internal suspend fun StrataViewModel.loadLinks(busy: Boolean) {
    if (busy) {
        _loading.value = true
    }
    try {
        _links.value = repository.listLinks()
    } catch (e: KeyMissingException) {
        val u = session?.username ?: settings.lastUsername
        emit(UiEvent.KeyMissing(u))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // An unauthorized API error ends the session. Any other failure becomes a message passed
        // with true.
        if (e.isUnauthorized) {
            expireSession(e.message ?: "Sign in again")
        } else {
            message(e.message ?: "Request failed", true)
        }
    } catch (e: IOException) {
        // A missing or blank IOException message yields the bare "Network problem" text, never a
        // dangling colon.
        message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", true)
    } finally {
        if (busy) {
            _loading.value = false
        }
    }
}
