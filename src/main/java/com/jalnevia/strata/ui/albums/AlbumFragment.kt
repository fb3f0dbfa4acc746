/*
 * Shows one phone album's photos in a grid and lets the user open them in a viewer or copy the
 * album into Strata. onViewCreated sets up the toolbar, the copy-progress snackbars, the grid and
 * the item observer, then asks the view model to load the bucket, and onStart loads it again. As
 * ViewerHost, the fragment gives the viewer its item list, thumbnails and details, and when the
 * viewer closes it scrolls the grid to the photo last shown. Thumbnails come from a PhoneThumbs
 * cache shared with the parent GalleryHomeFragment when there is one, and are loaded in coroutines
 * tied to the view's lifecycle.
 */
package com.jalnevia.strata.ui.albums

import android.graphics.Bitmap
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.jalnevia.strata.R
import com.jalnevia.strata.ui.photos.PhotoTimeline
import com.jalnevia.strata.ui.viewer.ViewerFragment
import com.jalnevia.strata.ui.viewer.ViewerHost
import com.jalnevia.strata.ui.viewer.ViewerItem
import com.jalnevia.strata.util.Format
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The photos inside one album — a tiny gallery of its own. */
class AlbumFragment : Fragment(), ViewerHost {

    private val vm: AlbumViewModel by viewModels()

    // The album's photos in on-screen order — the viewer pages through exactly these.
    override val viewerItems: LiveData<List<ViewerItem>> by lazy {
        // Each PhoneMedia is wrapped as ViewerItem.Phone in list order, so the viewer's index n is
        // the grid's position n.
        vm.items.map { photos -> photos.map { ViewerItem.Phone(it) } }
    }

    // Borrowed from the hosting gallery home when there is one, otherwise our own.
    internal lateinit var thumbs: PhoneThumbs

    private lateinit var grid: RecyclerView
    private lateinit var adapter: MediaAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.al_fragment_album, container, false)

    override fun onViewCreated(view: View, state: Bundle?) {
        val args = requireArguments()
        val bucket = args.getString(ARG_BUCKET).orEmpty()

        // This is set before the adapter exists, because binding and the viewer callbacks read the
        // lateinit cache. Without a GalleryHomeFragment parent, the album keeps a private cache
        // that shares nothing.
        thumbs = (parentFragment as? GalleryHomeFragment)?.phoneThumbs() ?: PhoneThumbs(requireContext())

        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = args.getString(ARG_NAME)
        toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        toolbar.inflateMenu(R.menu.al_menu_album)
        // Returning true consumes only the copy item, and every other menu item falls through as
        // unhandled.
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.alMenuCopyToStrata) {
                confirmCopy(args.getString(ARG_NAME).orEmpty())
                true
            } else {
                false
            }
        }

        // Report the copy's progress and outcome.
        vm.copy.observe(viewLifecycleOwner) { state ->
            if (state == null) return@observe
            // A null ok means the copy is still running, true means it finished and false means it
            // failed. For example, a count of 3 picks the plural form for 3 and fills in the count
            // and the folder.
            val text = when (state.ok) {
                null -> resources.getQuantityString(
                    R.plurals.al_copying, state.count, state.count, state.folder,
                )
                true -> resources.getQuantityString(
                    R.plurals.al_copied, state.count, state.count, state.folder,
                )
                false -> getString(R.string.al_copy_failed, state.message.orEmpty())
            }
            // The in-progress message stays up indefinitely, and the Snackbar that comes with the
            // next state replaces it.
            Snackbar
                .make(view, text, if (state.ok == null) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG)
                .show()
            vm.copyShown()
        }

        grid = view.findViewById(R.id.alGrid)
        // Converts the screen width to whole dp, truncating. For example, 1080 px at density 2.75
        // gives 392 dp, which spanCount turns into a column count.
        val widthDp = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
        grid.layoutManager = GridLayoutManager(requireContext(), PhotoTimeline.spanCount(widthDp))
        adapter = MediaAdapter { open(it) }
        grid.adapter = adapter

        val empty = view.findViewById<TextView>(R.id.alAlbumEmpty)
        // Each new list is diffed into the grid. An empty list shows the empty-state text, and the
        // subtitle's plural form follows the item count.
        vm.items.observe(viewLifecycleOwner) { items ->
            adapter.submitList(items)
            empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            toolbar.subtitle = resources.getQuantityString(R.plurals.al_count, items.size, items.size)
        }

        // Loads without the second argument. On the first show, onStart also runs right after
        // this, so load is called twice, the second time with true.
        vm.load(bucket)
    }

    // Re-read the album's photos each time the screen starts; the source is
    // external, so it can change while we're away.
    override fun onStart() {
        super.onStart()
        vm.load(requireArguments().getString(ARG_BUCKET).orEmpty(), true)
    }

    /**
     * Copy this whole album into Strata, behind a dialog that names the folder it
     * will land in.
     */
    private fun confirmCopy(album: String) {
        // Copies from the snapshot the view model holds now. If nothing has loaded yet, or the
        // album is empty, no dialog appears.
        val items = vm.items.value.orEmpty()
        if (items.isEmpty()) return
        // The same snapshot is used for both the count in the message and the items passed to
        // copyToStrata, so what the dialog promises matches what is copied.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.al_copy_title)
            .setMessage(
                resources.getQuantityString(
                    R.plurals.al_copy_body, items.size, items.size, AlbumCopy.folder(album),
                ),
            )
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.al_copy_go) { _, _ ->
                vm.copyToStrata(items, album)
            }
            .show()
    }

    internal fun open(media: PhoneMedia) {
        // Committing after the state is saved would throw IllegalStateException, so a tap at that
        // moment is ignored.
        if (childFragmentManager.isStateSaved) return
        // replace keeps at most one viewer in the container. The viewer is told only the item's
        // key and finds it in viewerItems.
        childFragmentManager.beginTransaction()
            .replace(R.id.viewerContainer, ViewerFragment.of(ViewerItem.Phone(media).key), "viewer")
            .commit()
    }

    /**
     * Only phone items have thumbnails here, and every other ViewerItem kind gets null.
     */
    override fun cachedThumb(item: ViewerItem): Bitmap? =
        (item as? ViewerItem.Phone)?.let { thumbs.cached(it.media.uri) }

    override suspend fun thumb(item: ViewerItem): Bitmap? =
        (item as? ViewerItem.Phone)?.let { thumbs.load(it.media) }

    /** The details already held in the media record, shown in a dialog. */
    override fun showDetails(item: ViewerItem) {
        val media = (item as? ViewerItem.Phone)?.media ?: return
        // Builds the dialog lines. The date appears only when takenAtMs is positive, the size
        // always, the dimensions only when both are known, the duration only when a label comes
        // back, and the place only when it is not blank.
        val lines = buildList {
            if (media.takenAtMs > 0) {
                add(DateUtils.formatDateTime(
                    requireContext(),
                    media.takenAtMs,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME,
                ))
            }
            add(Format.size(media.size))
            if (media.width != null && media.height != null) {
                add(getString(R.string.v14_photos_dimensions, media.width, media.height))
            }
            // Milliseconds are turned into seconds with fractions, so 83500 ms becomes 83.5.
            PhotoTimeline.durationLabel(media.durationMs?.let { it / 1000.0 })?.let(::add)
            (media.relativePath ?: media.bucketName)?.takeIf(String::isNotBlank)?.let {
                add(getString(R.string.al_on_this_phone, it))
            }
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(media.name)
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Bring the photo the viewer last showed into view in the grid, wherever it
     * sits in the current list.
     */
    override fun onViewerClosed(key: String?) {
        // "p:42" gives 42. A key without the prefix is parsed as it is, and a null or non-numeric
        // key stops here.
        val mediaId = key?.removePrefix("p:")?.toLongOrNull() ?: return
        val index = adapter.currentList.indexOfFirst { it.id == mediaId }
        // The photo may have dropped out of the list while the viewer was open.
        if (index < 0) return

        val manager = grid.layoutManager as? GridLayoutManager ?: return
        // Leave it alone when it is already fully on screen.
        val first = manager.findFirstCompletelyVisibleItemPosition()
        val last = manager.findLastCompletelyVisibleItemPosition()
        // When no item is fully visible, both positions are -1. The range -1..-1 then holds no
        // real index, so the grid scrolls.
        if (index in first..last) return

        // Puts the item a third of the way down the grid. With a height of 1800 px, its top sits
        // 600 px below the grid's top.
        manager.scrollToPositionWithOffset(index, grid.height / 3)
    }

    private inner class MediaAdapter(
        private val onOpen: (PhoneMedia) -> Unit,
    ) : ListAdapter<PhoneMedia, MediaHolder>(DIFF) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaHolder =
            MediaHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.v14_item_photo, parent, false),
            )

        override fun onBindViewHolder(holder: MediaHolder, position: Int) {
            val media = getItem(position)

            // A recycled holder may still be loading the thumbnail for the item it showed before,
            // so that load is cancelled before rebinding.
            holder.job?.cancel()
            val cached = thumbs.cached(media.uri)
            // A null here clears whatever image the holder showed before, while the placeholder
            // covers the gap.
            holder.thumb.setImageBitmap(cached)
            holder.placeholder.isVisible = cached == null
            val label = PhotoTimeline.durationLabel(media.durationMs?.let { it / 1000.0 })
            holder.duration.text = label
            // Only video frames carry a running time; stills do not.
            holder.duration.isVisible = media.isVideo && label != null
            holder.itemView.setOnClickListener { onOpen(media) }

            if (cached == null) {
                // Runs in the view's lifecycle scope, so pending loads end when the view is
                // destroyed.
                holder.job = viewLifecycleOwner.lifecycleScope.launch {
                    val bitmap = thumbs.load(media)
                    // The holder may have been rebound to another item while the load ran; the
                    // bitmap is applied only if it still shows the item it was loaded for.
                    val at = holder.bindingAdapterPosition
                    if (currentList.getOrNull(at)?.id == media.id && bitmap != null) {
                        holder.thumb.setImageBitmap(bitmap)
                        holder.placeholder.isVisible = false
                    }
                }
            }
        }

        override fun onViewRecycled(holder: MediaHolder) {
            // Clearing the bitmap stops a recycled holder from flashing the old thumbnail before
            // it is bound again.
            holder.job?.cancel()
            holder.thumb.setImageBitmap(null)
        }
    }

    private class MediaHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.thumb)
        val placeholder: ImageView = view.findViewById(R.id.placeholder)
        val duration: TextView = view.findViewById(R.id.duration)
        /**
         * Holds the holder's single pending thumbnail load, which is cancelled on rebind and on
         * recycle.
         */
        var job: Job? = null
    }

    companion object {
        const val TAG = "gallery_album"
        private const val ARG_BUCKET = "bucket"
        private const val ARG_NAME = "name"

        private val DIFF = object : DiffUtil.ItemCallback<PhoneMedia>() {
            // Items are matched by media id, and a matched item is redrawn only when == finds its
            // contents changed.
            override fun areItemsTheSame(oldItem: PhoneMedia, newItem: PhoneMedia) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: PhoneMedia, newItem: PhoneMedia) = oldItem == newItem
        }

        /**
         * Supplies both arguments that onViewCreated and onStart read back with requireArguments.
         */
        fun of(bucketId: String, name: String): AlbumFragment =
            AlbumFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_BUCKET, bucketId)
                    putString(ARG_NAME, name)
                }
            }
    }
}
