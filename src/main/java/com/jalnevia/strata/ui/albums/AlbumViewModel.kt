package com.jalnevia.strata.ui.albums

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalnevia.strata.data.StrataRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Which album is open, plus that album's items. */
class AlbumViewModel(app: Application) : AndroidViewModel(app) {
    private var bucket: String? = null
    private val _items = MutableLiveData<List<PhoneMedia>>()
    val items: LiveData<List<PhoneMedia>> = _items

    // A full-album Strata copy, in flight or just finished. Drives the screen's spinner /
    // snackbar.
    private val _copy = MutableLiveData<AlbumCopyState>()
    val copy: LiveData<AlbumCopyState> = _copy

    /** Copy every given item to Strata, organised as `Pictures/<album name>/`. Does nothing
     *  for an empty list or while another copy is still running. Folders are created first,
     *  sequentially and best-effort (a failure there is ignored); then each item is handed
     *  to [StrataRepository.queueUpload] and the queued operations are replayed. */
    fun copyToStrata(media: List<PhoneMedia>, album: String) {
        if (media.isEmpty() || _copy.value?.ok == null && _copy.value != null) return
        val folder = AlbumCopy.folder(album)
        _copy.value = AlbumCopyState(media.size, folder, ok = null)
        viewModelScope.launch {
            val repo = StrataRepository(getApplication())
            try {
                // ensure the destination (and every ancestor) folder exists first; errors
                // such as "already exists" are ignored.
                AlbumCopy.parents(folder).forEach { p -> runCatching { repo.createFolder(p) } }
                for (item in media) {
                    val uri = Uri.parse(item.uri)
                    repo.queueUpload(uri, folder)
                }
                repo.replayQueuedOperations()       // flush the batch we just queued
                _copy.value = AlbumCopyState(media.size, folder, ok = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _copy.value = AlbumCopyState(media.size, folder, ok = false, message = e.message)
            }
        }
    }

    /** Clear a finished/failed copy banner once it's been shown. */
    fun copyShown() {
        if (_copy.value?.ok != null) _copy.value = null
    }

    /** Build the album in the background the first time it's asked for. */
    fun load(bucketId: String, force: Boolean = false) {
        if (bucket == bucketId && !force && _items.value != null) return
        bucket = bucketId
        viewModelScope.launch {
            val items = PhoneAlbums.itemsOf(PhoneMediaStore(getApplication()).all(), bucketId)
            // A listing that ends after another album was asked for is dropped.
            if (bucket == bucketId) _items.value = items
        }
    }
}
