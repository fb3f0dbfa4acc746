package com.jalnevia.strata.ui.photos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the Photos tab.
 *
 * Holds the loaded [PhotoTimeline] pages as UI state, drives cursor
 * pagination, refreshes from the top, and filters by device. A refresh
 * cancels any in-flight load so a stale page can never merge into the
 * fresh timeline.
 */
class PhotosViewModel(app: Application) : AndroidViewModel(app) {

    internal val repository = StrataRepository(app)

    private val stateData = MutableLiveData(PhotosState())
    val state: LiveData<PhotosState> get() = stateData

    private val current: PhotosState get() = stateData.value ?: PhotosState()

    /** Cancellable in-flight page load; null = idle. */
    private var job: Job? = null

    /** First activation — loads the device list and the newest page. No-op once loaded or loading. */
    fun start() {
        // Keeps repeated activation from starting a second first load.
        if (current.loaded || current.loading) return
        loadDevices()
        loadPage(reset = true)
    }

    /** Reload the newest page from the top of the timeline. */
    fun refresh() = loadPage(reset = true)

    /** Fetch the page after the current cursor. No-op while loading, before the first page, or at the end. */
    fun loadMore() {
        val s = current
        if (s.loading || s.end || !s.loaded) return
        loadPage(reset = false)
    }

    /** Switch the device filter; null = all devices. Reloads from the top. */
    fun filter(deviceId: String?) {
        if (deviceId == current.deviceFilter) return
        // Set before loadPage, which reads deviceFilter from state when it builds the request.
        stateData.value = current.copy(deviceFilter = deviceId)
        loadPage(reset = true)
    }

    /**
     * Best-effort device list for the filter menu and card captions. A
     * failure is silent and leaves the list empty.
     */
    private fun loadDevices() {
        viewModelScope.launch {
            val names = withContext(Dispatchers.IO) {
                runCatching {
                    repository.dashboard().devices()
                        .getAsJsonArray("devices")
                        ?.mapNotNull { element ->
                            val o = if (element.isJsonObject)
                                element.asJsonObject else null
                            val id = o?.get("device_id")
                                ?.takeIf { p -> p.isJsonPrimitive }?.asString
                            val name = o?.get("name")
                                ?.takeIf { p -> p.isJsonPrimitive }?.asString
                            // Entries without a primitive id and name are dropped; for a repeated
                            // id, toMap keeps the last name.
                            if (id != null && name != null) id to name else null
                        }
                        ?.toMap()
                        .orEmpty()
                }.getOrDefault(emptyMap())
            }
            // Copies the latest state so a page that loaded meanwhile is kept.
            stateData.value = current.copy(devices = names)
        }
    }

    private fun loadPage(reset: Boolean) {
        // A reset cancels the running load so its page cannot merge into the new timeline.
        // loadMore never cancels; its loading guard keeps it from overlapping.
        if (reset) job?.cancel()
        val s = current
        // Captured before launching, so the request uses the cursor from when it was made.
        val cursor = if (reset) null else s.nextCursor
        stateData.value = s.copy(loading = true, error = null)
        job = viewModelScope.launch {
            try {
                // Read on every load, so a config change applies from the next page.
                val limit = ClientPolicy.timelinePage(
                    ClientConfigStore.current(getApplication()))
                val page = withContext(Dispatchers.IO) {
                    repository.v13().timeline(
                        cursor = cursor,
                        limit = limit,
                        deviceId = s.deviceFilter)
                }
                // Re-read after the suspension rather than reusing s, so devices that arrive
                // during the fetch are not overwritten.
                val now = current
                stateData.value = if (page == null) {
                    // No page came back: mark the feed as missing.
                    now.copy(loading = false, loaded = true, unsupported = true)
                } else {
                    now.copy(
                        loading = false,
                        loaded = true,
                        nextCursor = page.nextCursor,
                        items = if (reset) page.items
                        else PhotoTimeline.merge(now.items, page.items),
                        months = if (reset) page.months
                        else PhotoTimeline.mergeMonths(now.months, page.months),
                        end = page.nextCursor == null || page.items.isEmpty(),
                        error = null)
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load writes no state and the newer load owns the loading
                // flag.
                throw e // cancelled by a newer load; let it propagate
            } catch (e: SessionExpiredException) {
                stateData.value = current.copy(
                    loading = false, loaded = true, error = e.message)
            } catch (e: StrataApiException) {
                stateData.value = current.copy(
                    loading = false, loaded = true, error = e.message)
            } catch (e: IOException) {
                stateData.value = current.copy(
                    loading = false, loaded = true, error = e.message ?: "Network problem")
            }
        }
    }
}
