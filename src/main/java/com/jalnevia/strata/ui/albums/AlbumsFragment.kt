/*
 * Lists the phone's albums in a grid of covers and hands a tapped album to the parent gallery to
 * open. onViewCreated sets up the store, the thumbnail loader and the adapter. onStart and the
 * permission result both call load. load either shows the access prompt or, in a coroutine, groups
 * every item from the store into albums and submits them to the adapter. Covers come from the
 * thumbnail cache when present and are otherwise loaded in a coroutine per holder.
 */
package com.jalnevia.strata.ui.albums

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.jalnevia.strata.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Albums tab: the phone's folders grouped from MediaStore, shown as a grid of covers.
 */
class AlbumsFragment : Fragment() {

    private lateinit var store: PhoneMediaStore
    internal lateinit var thumbs: PhoneThumbs

    private lateinit var adapter: AlbumAdapter
    private lateinit var empty: View
    private lateinit var emptyText: TextView
    private lateinit var allow: MaterialButton

    private var loadJob: Job? = null

    /**
     * The callback ignores which permissions were granted; load checks store.canRead itself, so a
     * denial just shows the access prompt again.
     */
    private val ask = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { load() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.al_fragment_albums, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        store = PhoneMediaStore(requireContext())
        // Inside GalleryHomeFragment this shares the parent's thumbnail cache; otherwise a new
        // loader serves this view alone.
        thumbs = (parentFragment as? GalleryHomeFragment)?.phoneThumbs()
            ?: PhoneThumbs(requireContext())

        (parentFragment as? GalleryHomeFragment)
            ?.bindTop(view.findViewById<MaterialToolbar>(R.id.toolbar), view, R.string.al_title)

        empty = view.findViewById(R.id.alEmpty)
        emptyText = view.findViewById(R.id.alEmptyText)
        allow = view.findViewById(R.id.alAllow)
        allow.setOnClickListener { ask.launch(store.permissions()) }

        val list = view.findViewById<RecyclerView>(R.id.alList)
        // The width is measured in dp. For example, 1080 px at density 2.625 is about 411 dp,
        // which gives 2 columns; 600 dp or more gives 4.
        val wide = resources.displayMetrics.widthPixels / resources.displayMetrics.density >= 600f
        list.layoutManager = GridLayoutManager(requireContext(), if (wide) 4 else 2)
        adapter = AlbumAdapter { album ->
            (parentFragment as? GalleryHomeFragment)?.openAlbum(album.bucketId, album.name)
        }
        list.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // Re-list on every show.
        load()
    }

    private fun load() {
        if (!store.canRead()) {
            adapter.submitList(emptyList())
            empty.visibility = View.VISIBLE
            allow.visibility = View.VISIBLE
            emptyText.setText(R.string.al_need_access)
            return
        }

        // Cancelling the previous load stops an older, slower result from overwriting a newer
        // list.
        loadJob?.cancel()
        // The job is tied to the view's lifecycle, so it is cancelled when the view is destroyed
        // and never touches views that are gone.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val albums = PhoneAlbums.albums(store.all())
            adapter.submitList(albums)
            // The empty text is set to the no-albums message even when hidden, so it reads
            // correctly whenever the empty view shows.
            empty.visibility = if (albums.isEmpty()) View.VISIBLE else View.GONE
            allow.visibility = View.GONE
            emptyText.setText(R.string.al_none)
        }
    }

    private inner class AlbumAdapter(
        private val onOpen: (PhoneAlbum) -> Unit
    ) : ListAdapter<PhoneAlbum, AlbumHolder>(DIFF) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumHolder =
            AlbumHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.al_item_album, parent, false)
            )

        override fun onBindViewHolder(holder: AlbumHolder, position: Int) {
            val album = getItem(position)
            holder.name.text = album.name

            // When the album has videos, the text shows album.count with the video count.
            // Otherwise the plural follows the photo count, so photos = 1 picks the singular form.
            val (photos, videos) = PhoneAlbums.counts(album)
            holder.count.text = if (videos > 0)
                getString(R.string.al_count_with_videos, album.count, videos)
            else
                resources.getQuantityString(R.plurals.al_count, photos, photos)

            holder.itemView.setOnClickListener { onOpen(album) }

            // A recycled holder may still have a cover load running for its old album, so that job
            // is cancelled first.
            holder.job?.cancel()
            // A cache miss sets a null bitmap, which clears the previous album's cover until the
            // load finishes.
            holder.cover.setImageBitmap(thumbs.cached(album.cover.uri))
            if (thumbs.cached(album.cover.uri) == null) {
                holder.job = viewLifecycleOwner.lifecycleScope.launch {
                    val bitmap = thumbs.load(album.cover)
                    // The holder may have been recycled under a different album meanwhile.
                    if (holder.bindingAdapterPosition == position) {
                        holder.cover.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    class AlbumHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.alCover)
        val name: TextView = view.findViewById(R.id.alName)
        val count: TextView = view.findViewById(R.id.alCount)
        /**
         * The holder's pending cover load, cancelled each time the holder is rebound.
         */
        var job: Job? = null
    }

    companion object {
        const val TAG = "gallery_albums"

        private val DIFF = object : DiffUtil.ItemCallback<PhoneAlbum>() {
            // Items match by bucketId, so a changed album updates in place instead of being
            // removed and re-added.
            override fun areItemsTheSame(oldItem: PhoneAlbum, newItem: PhoneAlbum) = oldItem.bucketId == newItem.bucketId
            override fun areContentsTheSame(oldItem: PhoneAlbum, newItem: PhoneAlbum) = oldItem == newItem
        }
    }
}
