package com.jalnevia.strata.ui.photos

import android.graphics.Bitmap
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.jalnevia.strata.R
import com.jalnevia.strata.data.TimelineItem
import com.jalnevia.strata.platform.AppMode
import com.jalnevia.strata.platform.ModeSwitch
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.ui.viewer.ViewerFragment
import com.jalnevia.strata.ui.viewer.ViewerHost
import com.jalnevia.strata.ui.viewer.ViewerItem
import com.jalnevia.strata.ui.viewer.ViewerMath
import com.jalnevia.strata.util.Format
import kotlinx.coroutines.launch

/**
 * "Photos" view: the backup server's photo timeline as one grouped grid (per [PhotoTimeline]).
 *
 * Scrolling the grid loads further pages ([PhotosViewModel.loadMore]). Tapping a thumb opens the
 * viewer pager ([ViewerFragment]); the menu carries "Devices" (filter the grid to one contributor
 * device) and a manual refresh.
 *
 * With `home = true` ([home]) the surface adopts the Gallery chrome: the Photos / Files mode
 * switch replaces the back arrow, the unavailable notice renders as the page's own empty state,
 * and the home menu carries the account, settings and keep-all items.
 */
class PhotosFragment : Fragment(), ViewerHost {

    private val vm: PhotosViewModel by viewModels()

    private lateinit var adapter: PhotoGridAdapter
    private lateinit var thumbs: ThumbLoader
    private lateinit var grid: RecyclerView
    private lateinit var scroller: FastScrollerView
    private lateinit var scrollLabel: TextView
    private lateinit var emptyState: View
    private lateinit var progress: LinearProgressIndicator
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * The current rendered grid rows — kept so the fast-scroller's date bubble
     * ([PhotoTimeline.labelAt]) can resolve a drag position to a label.
     * Assigned before the adapter submit.
     */
    private var rows: List<TimelineRow> = emptyList()
    private var modeSwitch: MaterialButtonToggleGroup? = null

    /** The loaded timeline items as viewer pages. */
    override val viewerItems: LiveData<List<ViewerItem>> by lazy {
        // Built on first access and mapped one to one from state.items, so a viewer page index
        // equals the item index.
        vm.state.map { state -> state.items.map { ViewerItem.Backup(it) } }
    }

    /** This fragment is the merged-Gallery home. */
    private val isHome: Boolean
        get() = arguments?.getBoolean(ARG_HOME) == true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.v14_fragment_photos, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        grid = view.findViewById(R.id.recyclerView)
        scroller = view.findViewById(R.id.fastScroller)
        scrollLabel = view.findViewById(R.id.fastScrollLabel)
        emptyState = view.findViewById(R.id.emptyState)
        progress = view.findViewById(R.id.progress)
        swipe = view.findViewById(R.id.swipeRefresh)

        // Still set on the home page, but bindHome clears the icon, so there is nothing to tap.
        toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        if (isHome) bindHome(view, toolbar)
        toolbar.setOnMenuItemClickListener { item ->
            val strata = activity as? com.jalnevia.strata.StrataActivity
            when (item.itemId) {
                R.id.v14MenuPhotosDevices -> {
                    chooseDevice()
                    true
                }
                R.id.v14MenuPhotosRefresh -> {
                    refresh()
                    true
                }
                R.id.glMenuAccount -> {
                    com.jalnevia.strata.ui.sheets.AccountSheet()
                        .show(parentFragmentManager, "account")
                    true
                }
                R.id.glMenuStrataSettings -> {
                    // If the host is not a StrataActivity, the item is still consumed and does
                    // nothing.
                    strata?.openStrataSettings()
                    true
                }
                R.id.glMenuSettings -> {
                    strata?.showServerSettings()
                    true
                }
                R.id.glMenuKeepAll -> {
                    keepEverything()
                    true
                }
                else -> false
            }
        }

        emptyState.findViewById<TextView>(R.id.emptyTitle).setText(R.string.v14_photos_empty_title)
        emptyState.findViewById<TextView>(R.id.emptyBody).setText(R.string.v14_photos_empty_body)
        emptyState.findViewById<ImageView>(R.id.emptyIcon).setImageResource(R.drawable.v14_ic_photos)

        // Thumbnails are keyed by the signed-in account ("signed-out" without a session).
        val appContext = requireContext().applicationContext
        val repo = com.jalnevia.strata.data.StrataRepository(appContext)
        val accountKey = repo.currentSession()?.let { DriveAccess.accountKey(it) } ?: "signed-out"
        thumbs = ThumbLoader(requireContext(), accountKey) { id -> repo.v13().thumb(id) }
        // The adapter gets the view's scope, so coroutines launched in it end with the view.
        adapter = PhotoGridAdapter(viewLifecycleOwner.lifecycleScope, thumbs, ::open, { showDetails(it) })
        // Freed-to-cloud photos get the freed decoration in the grid.
        adapter.isFreed = { item -> FreedState.match(item) != null }
        // The freed set loads asynchronously; re-bind the grid when it lands. The keep-all
        // entry follows the set.
        FreedState.freed.observe(viewLifecycleOwner) { freed ->
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
            // Also hidden whenever the set is empty; the safe call covers a menu without the item.
            toolbar.menu.findItem(R.id.glMenuKeepAll)?.isVisible =
                isHome && freed.isNotEmpty()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            FreedState.refresh(requireContext())
        }

        // Grid column count adapts to the window's dp width; header rows span the full width.
        val widthDp = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
        // For example, 1080 px at density 2.625 is about 411 dp.
        val spans = PhotoTimeline.spanCount(widthDp)
        val layoutManager = GridLayoutManager(requireContext(), spans).also {
            it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Headers take the whole row; photos take one cell each.
                override fun getSpanSize(position: Int): Int =
                    if (adapter.isHeader(position)) it.spanCount else 1
            }
        }
        grid.layoutManager = layoutManager
        grid.adapter = adapter

        // Lazy-load: once the last visible item nears the loaded tail, pull the next page.
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Before the first state arrives, scrolling never loads more.
                val state = vm.state.value ?: return
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                // !state.end is the "more pages exist" flag; loading blocks a second request while
                // one is in flight.
                if (PhotoTimeline.shouldLoadMore(lastVisible, adapter.itemCount, state.loading, !state.end)) vm.loadMore()
            }
        })

        // Fast-scroller rail + date bubble: the bubble shows the label of the row under the
        // thumb and hides when the drag ends or there is no label.
        scroller.attach(grid) { adapter.itemCount }
        scroller.onDrag = { i ->
            if (i < 0) {
                scrollLabel.isVisible = false
            } else {
                scrollLabel.text = PhotoTimeline.labelAt(rows, i)
                scrollLabel.isVisible = !scrollLabel.text.isNullOrEmpty()
            }
        }

        swipe.setOnRefreshListener { refresh() }

        vm.state.observe(viewLifecycleOwner) { render(it) }
        // Called after the observer is attached, so the first state it emits is rendered.
        vm.start()
    }

    override fun onDestroyView() {
        // The scroller is detached before the view goes away, so it holds no grid from a destroyed
        // view.
        scroller.detach()
        super.onDestroyView()
    }

    private fun refresh() {
        // A refresh also retries thumbnails that failed earlier and reloads the freed set.
        thumbs.retryMissing()
        vm.refresh()
        viewLifecycleOwner.lifecycleScope.launch { FreedState.refresh(requireContext()) }
    }

    // ── freed "keep on phone" UX ────────────────────────────────────────────────────────────────

    /**
     * Bring back every freed photo — one confirm dialog for the whole batch, then the result
     * message. Entry point is the home menu's keep-all item, visible only while photos are freed.
     */
    private fun keepEverything() {
        // The batch is a snapshot taken when the menu item is tapped; changes to the freed set
        // while the dialog is open do not alter it.
        val items = FreedState.freed.value.orEmpty().values.toList()
        if (items.isEmpty()) return
        // applicationContext so the result can still be built after this view is gone; the
        // batch itself runs on FreedState.scope.
        val appContext = requireContext().applicationContext
        // Total bytes for the message, e.g. three 2 MB photos give 6 MB.
        val bytes = items.sumOf { it.entry.size }
        com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.fr_keep_all_title)
            .setMessage(resources.getQuantityString(R.plurals.fr_keep_all_body, items.size, items.size, com.jalnevia.strata.util.Format.size(bytes)))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.fr_keep_all_go) { _, _ ->
                snack(getString(R.string.fr_bringing))
                FreedState.scope.launch {
                    val result = FreedState.keepOnPhone(appContext, items)
                    // Shown through whatever view this fragment has at completion, if any.
                    view?.let {
                        com.google.android.material.snackbar.Snackbar
                            .make(it, result.message(appContext), com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show()
                    }
                }
            }
            .show()
    }

    // ── the Photos view as the merged Gallery's home ───────────────────────────────────────────
    companion object {
        /** Fragment-manager tags. */
        const val TAG = "photos"
        const val TAG_HOME = "gallery_home"

        private const val ARG_HOME = "home"

        /** The thumb-grid home, mounted on the [AppMode.GALLERY] pane. */
        fun home(): PhotosFragment = PhotosFragment().apply { arguments = bundleOf(ARG_HOME to true) }
    }

    /**
     * Gallery-home chrome: no back arrow, the Gallery title and home menu, and the visible
     * Files↔Photos mode switch.
     */
    private fun bindHome(view: View, toolbar: MaterialToolbar) {
        toolbar.navigationIcon = null // no back arrow on the default tab
        toolbar.setTitle(R.string.gl_gallery_title)
        toolbar.inflateMenu(R.menu.gl_menu_gallery_home)
        view.findViewById<View>(R.id.modeSwitchRow).isVisible = true
        val group = view.findViewById<MaterialButtonToggleGroup>(R.id.modeSwitch)
        modeSwitch = group
        ModeSwitch.bind(group, AppMode.GALLERY) { mode ->
            (activity as? com.jalnevia.strata.StrataActivity)?.setMode(mode)
        }
    }

    /** Reflect the given mode on the toggle group, if it is bound. */
    fun showMode(mode: AppMode) {
        // modeSwitch is set only by bindHome, so this does nothing off the home page.
        modeSwitch?.let { ModeSwitch.show(it, mode) }
    }

    /** Render one state snapshot — loading bar, device names, rows, empty/error state. */
    private fun render(state: PhotosState) {
        if (state.unsupported) {
            if (isHome) {
                // The home tab never pops; the unavailable notice becomes its empty state.
                progress.isInvisible = true
                swipe.isRefreshing = false
                emptyState.findViewById<TextView>(R.id.emptyTitle).setText(R.string.gl_gallery_unavailable_title)
                emptyState.findViewById<TextView>(R.id.emptyBody).setText(R.string.gl_gallery_unavailable_body)
                emptyState.isVisible = true
            } else {
                snack(getString(R.string.v14_photos_unavailable))
                // popBackStack after the state is saved would throw, so in that case the page
                // stays and only the message shows.
                if (!parentFragmentManager.isStateSaved) parentFragmentManager.popBackStack()
            }
            // An unsupported state skips the rest of the render, so rows and the adapter keep
            // their previous content.
            return
        }
        progress.isInvisible = !state.loading
        // The pull-to-refresh spinner keeps turning until the load it started finishes.
        if (!state.loading) swipe.isRefreshing = false
        adapter.deviceNames = state.devices
        adapter.showDevices = PhotoDevices.multiDevice(state.items)
        // rows must be reassigned before submitList so drag labels and onViewerClosed read the
        // same list the adapter shows.
        rows = PhotoTimeline.rows(state.items, state.months, java.util.Locale.getDefault(), getString(R.string.v14_photos_undated))
        // On commit, let the fast-scroller re-measure against the new content.
        adapter.submitList(rows) { scroller.sync() }
        // Empty only once a load has finished with nothing in it, so the first load never flashes
        // the empty page.
        emptyState.isVisible = state.loaded && !state.loading && state.items.isEmpty()
        // A failed page fetch over content already shown stays silent; the error surfaces only
        // when there is nothing to see.
        state.error?.let { if (state.items.isEmpty()) snack(it) }
    }

    /** Filter the grid to one contributor device, or all of the account's photos. */
    private fun chooseDevice() {
        val state = vm.state.value ?: return
        val ids = state.devices.keys.toList()
        if (ids.isEmpty()) {
            snack(getString(R.string.v14_photos_devices_none))
            return
        }
        // getValue cannot miss, since ids come from the same map's keys.
        val entries = listOf(getString(R.string.v14_photos_devices_all)) + ids.map { state.devices.getValue(it) }
        // Entry 0 is "all", so a device sits at its key index + 1. A filter id no longer in the
        // list gives indexOf -1, which also lands on 0 ("all").
        val checked = state.deviceFilter?.let { ids.indexOf(it) + 1 } ?: 0
        com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.v14_photos_devices)
            .setSingleChoiceItems(entries.toTypedArray(), checked) { dialog, which ->
                dialog.dismiss()
                // Mirrors the +1 shift above: choice 0 clears the filter, choice 3 picks ids[2].
                vm.filter(if (which == 0) null else ids[which - 1])
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** Detail dialog for one photo: taken date, size, dimensions, duration, devices, path. */
    fun showDetails(item: TimelineItem, inViewer: Boolean = false) {
        val state = vm.state.value ?: return
        val lines = mutableListOf<String>()
        item.takenAtMs?.let {
            lines += DateUtils.formatDateTime(requireContext(), it, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR)
        }
        lines += Format.size(item.size)
        // Dimensions show only when both width and height are known.
        if (item.width != null && item.height != null) lines += getString(R.string.v14_photos_dimensions, item.width, item.height)
        PhotoTimeline.durationLabel(item.durationS)?.let { lines += it }
        val names = PhotoDevices.names(item, state.devices)
        if (names.isNotEmpty()) lines += getString(R.string.v14_photos_from_devices, names.joinToString(", "))
        item.path?.let { lines += it }

        val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(item.name)
            .setMessage(lines.joinToString("\n"))
        if (inViewer) {
            // Opened over the viewer: only an OK button, no Open action.
            dialog.setPositiveButton(android.R.string.ok, null)
        } else {
            dialog.setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.v14_photos_open) { _, _ -> open(item) }
        }
        dialog.show()
    }

    /** Open one photo in the viewer pager — a child fragment in [R.id.viewerContainer]. */
    internal fun open(item: TimelineItem) {
        // A commit after the state is saved would throw, so taps that arrive then are dropped.
        if (childFragmentManager.isStateSaved) return
        childFragmentManager.beginTransaction()
            .replace(R.id.viewerContainer, ViewerFragment.of(ViewerItem.Backup(item).key), "viewer")
            .commit()
    }

    // ── ViewerHost ─────────────────────────────────────────────────────────────────────────────

    /** Loads the next page when the viewer nears the end of the loaded set. */
    override fun viewerReached(position: Int, count: Int) {
        val state = vm.state.value ?: return
        // The same rule as the grid's scroll listener, driven by the viewer's position.
        if (ViewerMath.shouldLoadMore(position, count, state.loading, !state.end)) vm.loadMore()
    }

    /**
     * Only backup items are looked up; any other item type gets null.
     */
    override fun cachedThumb(item: ViewerItem): Bitmap? =
        (item as? ViewerItem.Backup)?.let { thumbs.cached(it.item.id) }

    /**
     * Only backup items that have a thumbnail are fetched; anything else gets null.
     */
    override suspend fun thumb(item: ViewerItem): Bitmap? =
        (item as? ViewerItem.Backup)?.item?.takeIf { it.hasThumb }?.let { thumbs.load(it.id) }

    override fun showDetails(item: ViewerItem) {
        (item as? ViewerItem.Backup)?.let { showDetails(it.item, inViewer = true) }
    }

    override fun onViewerClosed(key: String?) {
        // Backup keys are "b:<id>". Re-center only when the closed photo is not fully visible.
        val id = key?.removePrefix("b:")
        // A key without the "b:" prefix is left unchanged by removePrefix and normally matches no
        // row, so nothing scrolls.
        val i = rows.indexOfFirst { it is TimelineRow.Photo && it.item.id == id }
        if (i < 0) return
        val lm = grid.layoutManager as? GridLayoutManager ?: return
        // When no row is completely visible, both calls return -1, so any found row is re-centred.
        if (i < lm.findFirstCompletelyVisibleItemPosition() || i > lm.findLastCompletelyVisibleItemPosition()) {
            // Places the photo a third of the way down, e.g. 400 px below the top of a 1200 px
            // grid.
            lm.scrollToPositionWithOffset(i, grid.height / 3)
        }
    }

    private fun snack(text: String) {
        val v = view ?: return
        // Does nothing once the view is gone.
        Snackbar.make(v, text, Snackbar.LENGTH_LONG).show()
    }
}
