package com.jalnevia.strata.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionBundle
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.data.TrashItem
import com.jalnevia.strata.data.TrashPage
import java.io.IOException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class StrataViewModel(
    val settings: SettingsStore,
    private val sessions: SessionStore,
    private val cache: AppMetaCache,
    private val repository: StrataRepository,
) : ViewModel() {

    private val _screen = MutableStateFlow<Screen?>(null)
    val screen: StateFlow<Screen?> = _screen

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _banner = MutableStateFlow<String?>(null)
    val banner: StateFlow<String?> = _banner

    private val _uploadProgress = MutableStateFlow<TransferProgress?>(null)
    val uploadProgress: StateFlow<TransferProgress?> = _uploadProgress

    private val _downloadProgress = MutableStateFlow<TransferProgress?>(null)
    val downloadProgress: StateFlow<TransferProgress?> = _downloadProgress

    /**
     * With no replay, events emitted while nothing collects are dropped. The 64-slot buffer lets
     * emit return without waiting on a slow collector.
     */
    private val _uiEvents = MutableSharedFlow<UiEvent>(extraBufferCapacity = 64)
    val uiEvents: SharedFlow<UiEvent> = _uiEvents.asSharedFlow()

    private var session: SessionBundle? = null
    private var browseFolderId: String? = null
    private var rootFolderId: String? = null
    private var rootDashboard: DashboardSummary? = null
    private val uiState = MutableStateFlow(FileBrowserUiState())
    private val folderIdByPath = mutableMapOf<String, String>()
    private var folderListingMode = FolderListingMode.FOLDER
    private var folderListingTitle: String? = null

    private val _selectedFilePaths = MutableStateFlow<Set<String>>(emptySet())
    val selectedFilePaths: StateFlow<Set<String>> = _selectedFilePaths

    private val _selectedTrashIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedTrashIds: StateFlow<Set<String>> = _selectedTrashIds

    private val _trashPage = MutableLiveData<TrashPage?>(null)
    val trashPage: LiveData<TrashPage?> = _trashPage

    private fun resetRuntimeState() {
        session = null
        rootDashboard = null
        browseFolderId = null
        rootFolderId = null
        file_selectionClear()
        clearFolderRegistry()
        clearFolderListingMode()
        _uploadProgress.value = null
        _downloadProgress.value = null
        _screen.value = null
        _loading.value = false
        _banner.value = null
        uiState.value = FileBrowserUiState()
        _trashPage.value = null
    }

    private fun clearFolderListingMode() {
        folderListingMode = FolderListingMode.FOLDER
        folderListingTitle = null
    }

    private fun emit(event: UiEvent) {
        // Emitting from a coroutine lets non-suspending code raise events. Two events sent back to
        // back are not guaranteed to arrive in call order.
        viewModelScope.launch { _uiEvents.emit(event) }
    }

    private fun message(text: String, error: Boolean = false) {
        emit(UiEvent.Message(text, error))
    }

    private fun expireSession(msg: String) {
        // State is cleared at once, before the token and last folder are cleared asynchronously,
        // so the UI never sees the old session after expiry.
        resetRuntimeState()
        viewModelScope.launch {
            sessions.clearToken()
            settings.setLastFolderId(null)
        }
        emit(UiEvent.SessionExpired(msg))
    }

    // Launches the block, optionally toggling the loading flag, and turns known failures into UI events.
    private inline fun run(busy: Boolean = true, crossinline block: suspend () -> Unit) {
        // Only the listed exception types become UI events; any other failure escapes the
        // coroutine.
        viewModelScope.launch {
            if (busy) {
                _loading.value = true
            }
            try {
                block()
            } catch (e: KeyMissingException) {
                // The session may already be null here, so the username falls back to the last one
                // stored in settings.
                emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
            } catch (e: SessionExpiredException) {
                expireSession(e.message ?: "Your session ended")
            } catch (e: StrataApiException) {
                if (e.isUnauthorized) {
                    // An unauthorized API error ends the session exactly as an explicit expiry
                    // does.
                    expireSession(e.message ?: "Sign in again")
                } else {
                    message(e.message ?: "Request failed", true)
                }
            } catch (e: IOException) {
                // A blank network message is treated as absent, giving "Network problem" with no
                // suffix.
                message(
                    e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem",
                    true,
                )
            } catch (e: IllegalArgumentException) {
                message(e.message ?: "Invalid input", true)
            } catch (e: IllegalStateException) {
                message(e.message ?: "Something went wrong", true)
            } finally {
                // The flag is cleared on failure too, so an error never leaves the spinner on.
                if (busy) {
                    _loading.value = false
                }
            }
        }
    }

    fun purgeFromTrash(items: List<TrashItem>) {
        run {
            val page = _trashPage.value
            // Items without a trash id are dropped here, so a size mismatch means at least one
            // lacks an id.
            val ids = items.mapNotNull { it.trashId }
            // A bulk purge needs a non-legacy page and a trash id for every item; otherwise delete one by one.
            if (page != null && !page.legacy && ids.size == items.size) {
                repository.dashboard().purge(ids)
            } else {
                for (item in items) {
                    // Items without a stored trash path get one derived from their name.
                    repository.deleteFile(item.trashPath ?: StrataRepository.trashPath(item.name))
                }
            }
            // The page is reloaded after either path. If a purge or delete throws, this reload is
            // skipped.
            _trashPage.value = repository.dashboard().trash()
        }
    }

}
