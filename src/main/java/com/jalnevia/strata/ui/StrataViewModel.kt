package com.jalnevia.strata.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevia.strata.R
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.util.Format
import kotlinx.coroutines.launch
import java.io.IOException

class StrataViewModel(application: Application) : AndroidViewModel(application) {

    fun emptyTrash() {
        run {
            val page = _trashPage.value
            // A null page is not "false", so it takes the per-file branch, which then has no items
            // and only reloads.
            if (page?.legacy == false) {
                val body = repository.dashboard().emptyTrash()
                // A missing or non-primitive "freed_bytes" counts as 0 bytes freed.
                val freedBytes = body.get("freed_bytes")?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L
                message(getApplication<Application>().getString(R.string.dash_trash_emptied, Format.size(freedBytes)))
            } else {
                val items = page?.items.orEmpty()
                for (item in items) {
                    // An item's own trash path wins over one built from its name.
                    val filename = item.trashPath
                        ?: StrataRepository.trashPath(item.name)
                    repository.deleteFile(filename)
                }
            }

            // Reloads after either branch; a failure in any delete skips this, so the old page
            // stays shown.
            _trashPage.value = repository.dashboard().trash()
        }
    }

    // Launches the block, maps known failures to user messages and toggles the loading flag.
    private inline fun run(showBusy: Boolean = true, crossinline block: suspend () -> Unit) =
        viewModelScope.launch {
            if (showBusy) {
                _loading.value = true
            }
            try {
                block()
            } catch (e: KeyMissingException) {
                emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
            } catch (e: SessionExpiredException) {
                expireSession(e.message ?: "Your session ended")
            } catch (e: StrataApiException) {
                // Unauthorized API errors end the session instead of only showing a message.
                if (e.isUnauthorized) {
                    expireSession(e.message ?: "Sign in again")
                } else {
                    message(e.message ?: "Request failed", error = true)
                }
            } catch (e: IOException) {
                // A blank message is treated like a missing one.
                val detail = e.message?.takeIf { it.isNotBlank() }
                message(
                    detail?.let { "Network problem: $it" } ?: "Network problem",
                    error = true,
                )
            } catch (e: IllegalArgumentException) {
                message(e.message ?: "Invalid input", error = true)
            } catch (e: IllegalStateException) {
                message(e.message ?: "Something went wrong", error = true)
            } finally {
                // Cleared only when this call set it, and even when the block fails.
                if (showBusy) {
                    _loading.value = false
                }
            }
        }
}
