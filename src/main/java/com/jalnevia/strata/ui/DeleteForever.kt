package com.jalnevia.strata.ui

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/** Deletes an entry permanently, then reloads the Trash or the entry list depending on [fromTrash]. */
internal suspend fun StrataViewModel.deleteForever(
    busy: Boolean,
    path: String,
    name: String,
    fromTrash: Boolean,
) {
    // The loading flag changes only when busy is true, and the finally block clears it on every
    // exit, including errors.
    if (busy) _loading.value = true
    try {
        repository.deleteFile(path)
        message("$name deleted")
        // The success message is sent before the reload, so a failed reload still leaves it shown,
        // followed by the error message.
        if (fromTrash) _trash.value = repository.listTrash() else refreshEntries()
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        // An unauthorized API error ends the session instead of showing a message.
        if (e.isUnauthorized) expireSession(e.message ?: "Sign in again") else message(e.message ?: "Request failed", true)
    } catch (e: IOException) {
        val detail = e.message?.takeIf { it.isNotBlank() }
        message(if (detail != null) "Network problem: $detail" else "Network problem", true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", true)
    } finally {
        if (busy) _loading.value = false
    }
}
