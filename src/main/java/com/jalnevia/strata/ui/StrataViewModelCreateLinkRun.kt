package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.ShareLinkRequest
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * The suspended body of [StrataViewModel.createLink] — mint the link, emit the
 * result, then reload the list so the new entry appears.
 */
internal suspend fun StrataViewModel.createLinkRun(
    busy: Boolean,
    request: ShareLinkRequest,
) {
    if (busy) _loading.value = true
    try {
        val response = repository.createLink(request)
        // A missing public URL is raised as a status-200 API error, so it reaches the
        // StrataApiException branch and shows its message.
        val url = repository.publicUrl(response.link)
            ?: throw StrataApiException(200, null, "The server sent no link")
        // The link is reported before the refresh, so a failing list reload still leaves the new
        // URL delivered.
        emit(
            UiEvent.LinkCreated(
                url = url,
                expiresAt = response.expires_at,
                passwordRequired = response.password_required,
            ),
        )
        // Refresh the list so the new link shows up.
        _links.value = repository.listLinks()
    } catch (e: KeyMissingException) {
        // Fall back to the last signed-in username when no session is held.
        emit(UiEvent.KeyMissing(username = session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // Unauthorized API errors end the session rather than showing a plain error.
        if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
        else message(e.message ?: "Request failed", error = true)
    } catch (e: IOException) {
        // The detail is appended only when non-blank, e.g. "Network problem: timeout" versus plain
        // "Network problem".
        message("Network problem${e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}", error = true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", error = true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", error = true)
    } finally {
        // Loading is cleared only when this call set it, so a non-busy call never ends a spinner
        // another call started.
        if (busy) _loading.value = false
    }
}
