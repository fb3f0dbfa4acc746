package com.jalnevia.strata.ui.albums

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalnevia.strata.R
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.data.TimelineItem
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picture search state: polls the index build, runs queries and exposes the
 * results, index status and one-shot messages.
 */
class SearchViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = StrataRepository(app)

    private val _results = MutableLiveData<SearchAnswer?>()
    /** null until the first search completes. */
    val results: LiveData<SearchAnswer?> = _results

    private val _status = MutableLiveData<IndexStatus?>()
    val status: LiveData<IndexStatus?> = _status

    /** One-shot user-facing message (string resource), observed then cleared. */
    private val _message = MutableLiveData<Int?>()
    val message: LiveData<Int?> = _message

    private val _searching = MutableLiveData(false)
    val searching: LiveData<Boolean> = _searching

    /** The result items currently shown. */
    val shown = MutableLiveData<List<TimelineItem>>(emptyList())

    /** The last query that was run, trimmed. */
    var query: String = ""
        private set

    private var indexJob: Job? = null
    private var searchJob: Job? = null

    /** When the sensitive lock was last unlocked (null = never). */
    var unlockedAtMs: Long? = null

    /**
     * Poll the picture index until [PictureSearch.keepIndexing] says to stop.
     * No-op while already in flight.
     */
    fun startIndexing() {
        if (indexJob?.isActive == true) return
        indexJob = viewModelScope.launch {
            var observations = 0
            try {
                while (true) {
                    val s = withContext(Dispatchers.IO) {
                        PictureSearch.status(repository.v13().pictureIndex())
                    }
                    _status.value = s
                    // Counts completed polls, starting at 1, so keepIndexing can also stop on the
                    // number of polls made.
                    observations += 1
                    if (!PictureSearch.keepIndexing(s, observations)) break
                    // Poll slower while the index build is busy.
                    delay(if (s.busy) 6000L else 1500L)
                }
            } catch (e: CancellationException) {
                // Rethrow so cancellation from stopIndexing or from the scope ending still ends
                // the coroutine instead of being swallowed here.
                throw e
            } catch (e: StrataApiException) {
                if (e.httpStatus == 404) _message.value = R.string.sr_not_here
            } catch (e: IOException) {
                // Stop polling quietly; the last reported status stays.
            }
        }
    }

    fun stopIndexing() {
        indexJob?.cancel()
    }

    /** Run a fresh query, cancelling any search still in flight. */
    fun search(text: String) {
        val q = text.trim()
        // Blank input is ignored, so query, results and any running search stay as they were.
        if (q.isEmpty()) return
        query = q
        // Cancel the earlier search so a slower, older answer cannot overwrite results for the
        // newer query.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _searching.value = true
            try {
                val answer = withContext(Dispatchers.IO) {
                    PictureSearch.answer(repository.v13().pictureSearch(q))
                }
                _results.value = answer
                // A search answer also carries index status, so status refreshes without waiting
                // for the next poll.
                _status.value = answer.status
            } catch (e: CancellationException) {
                throw e
            } catch (e: StrataApiException) {
                _message.value = if (e.httpStatus == 404) R.string.sr_not_here
                else R.string.sr_failed
            } catch (e: IOException) {
                _message.value = R.string.sr_failed
            } finally {
                // Cleared after success and after either failure alike, unless a newer search
                // has taken over.
                if (searchJob === coroutineContext[Job]) _searching.value = false
            }
        }
    }

    /**
     * LiveData replays its last value to new observers, so the message is cleared once shown to
     * avoid showing it again.
     */
    fun messageShown() { _message.value = null }

}
