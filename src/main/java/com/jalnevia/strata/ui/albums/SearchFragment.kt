/*
 * Runs a search over the backed-up library and shows the hits in a thumbnail grid, holding some
 * results back behind a device unlock. The view model owns the query, the results, the indexing
 * state and the unlock time, and the fragment observes them and redraws. Each redraw passes the
 * answer through SensitiveLock.visible, publishes the visible part to vm.shown and the adapter,
 * and shows a locked-count row for the rest. Tapping a cell opens a ViewerFragment in a child
 * container, and the ViewerHost methods then give the viewer the shown items, their thumbnails and
 * a details dialog.
 */
package com.jalnevia.strata.ui.albums

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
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
import com.google.android.material.textfield.TextInputEditText
import com.jalnevia.strata.R
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.data.TimelineItem
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.ui.photos.PhotoTimeline
import com.jalnevia.strata.ui.photos.ThumbLoader
import com.jalnevia.strata.ui.viewer.ViewerFragment
import com.jalnevia.strata.ui.viewer.ViewerHost
import com.jalnevia.strata.ui.viewer.ViewerItem
import kotlinx.coroutines.launch

/** Searches the backed-up library; sensitive results stay hidden until the user unlocks them. */
class SearchFragment : Fragment(), ViewerHost {
    private val vm: SearchViewModel by viewModels()
    private lateinit var thumbs: ThumbLoader
    private lateinit var adapter: ResultAdapter
    private lateinit var grid: RecyclerView
    private lateinit var lockRow: View
    private lateinit var lockText: TextView
    /**
     * The viewer only ever sees what render last wrote to vm.shown, so results held back by the
     * lock never reach it.
     */
    override val viewerItems: LiveData<List<ViewerItem>> by lazy {
        vm.shown.map { list -> list.map { ViewerItem.Backup(it) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sr_fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        (parentFragment as? GalleryHomeFragment)?.bindTop(
            view.findViewById<MaterialToolbar>(R.id.toolbar), view, R.string.sr_title)
        val app = ctx.applicationContext
        val repo = StrataRepository(app)
        // Thumbnails are scoped by account key, and the fixed "signed-out" key is used when there
        // is no session.
        val key = repo.currentSession()?.let { DriveAccess.accountKey(it) } ?: "signed-out"
        thumbs = ThumbLoader(ctx, key) { repo.v13().thumb(it) }
        grid = view.findViewById(R.id.srGrid)
        // Width in dp, for example 1080 px at density 2.625 gives 411, from which PhotoTimeline
        // picks the column count.
        val dp = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
        grid.layoutManager = GridLayoutManager(ctx, PhotoTimeline.spanCount(dp))
        adapter = ResultAdapter { open(it) }
        grid.adapter = adapter

        val input = view.findViewById<TextInputEditText>(R.id.srInput)
        val status = view.findViewById<TextView>(R.id.srStatus)
        val empty = view.findViewById<TextView>(R.id.srEmpty)
        val busy = view.findViewById<View>(R.id.srProgress)
        // A null edit text becomes an empty query, and the keyboard is hidden before the search
        // starts.
        fun go() {
            val q = input.text?.toString().orEmpty()
            (requireContext().getSystemService(InputMethodManager::class.java))
                ?.hideSoftInputFromWindow(input.windowToken, 0)
            vm.search(q)
        }
        // Only the search action is consumed; returning false for other actions leaves them to the
        // default handling.
        input.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) { go(); true } else false
        }
        view.findViewById<View>(R.id.srGo).setOnClickListener { go() }

        lockRow = view.findViewById(R.id.srLockRow)
        lockText = view.findViewById(R.id.srLockText)
        view.findViewById<View>(R.id.srUnlock).setOnClickListener { unlock(status) }

        vm.results.observe(viewLifecycleOwner) { ans ->
            render(ans)
            // The empty notice needs a loaded answer with no items; a null answer means nothing
            // has been searched yet.
            empty.visibility = if (ans != null && ans.items.isEmpty()) View.VISIBLE else View.GONE
            // The "none yet" text is used only when a status exists with done false; a null status
            // falls back to the plain "none" text.
            empty.text = getString(if (vm.status.value?.done == false) R.string.sr_none_yet else R.string.sr_none, vm.query)
        }
        vm.status.observe(viewLifecycleOwner) { s ->
            if (s == null) return@observe
            // A later status with a nonzero total hides this view again, including any message
            // shown below.
            status.visibility = if (s.total == 0) View.VISIBLE else View.GONE
            if (s.total == 0) status.setText(R.string.sr_status_nothing)
        }
        vm.searching.observe(viewLifecycleOwner) { busy.visibility = if (it) View.VISIBLE else View.GONE }
        vm.message.observe(viewLifecycleOwner) {
            // Each non-null message is shown once, and messageShown is called straight away.
            if (it != null) { status.setText(it); status.visibility = View.VISIBLE; vm.messageShown() }
        }
    }

    /**
     * Indexing runs only while the fragment is started and not hidden. Rendering again on start
     * reapplies the lock against the current time, so results unlocked earlier may be hidden
     * again.
     */
    override fun onStart() { super.onStart(); if (!isHidden) vm.startIndexing(); render(vm.results.value) }
    override fun onStop() { vm.stopIndexing(); super.onStop() }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) vm.stopIndexing() else { vm.startIndexing(); render(vm.results.value) }
    }

    /**
     * A null answer empties the grid and hides the lock row but leaves vm.shown as it was.
     */
    private fun render(ans: SearchAnswer?) {
        if (ans == null) {
            adapter.submitList(emptyList()); lockRow.visibility = View.GONE; return
        }
        // The lock is checked against vm.unlockedAtMs and the current time, giving the visible
        // list and the count of items held back.
        val (shown, hidden) = SensitiveLock.visible(
            ans, SensitiveLock.enabled(requireContext()), vm.unlockedAtMs, System.currentTimeMillis())
        vm.shown.value = shown
        adapter.submitList(shown)
        lockRow.visibility = if (hidden > 0) View.VISIBLE else View.GONE
        // The count selects the plural form and also fills in the number, for example 3 gives the
        // "3 locked" form.
        lockText.text = resources.getQuantityString(R.plurals.sr_locked, hidden, hidden)
    }

    private fun unlock(status: TextView) {
        // Strong biometrics combined with the device credential are only accepted from API 30 on.
        val auth = if (Build.VERSION.SDK_INT >= 30)
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        else
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // Without an enrolled biometric or a screen lock that fits, only a status text is shown
        // and no prompt opens.
        if (BiometricManager.from(requireContext()).canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS) {
            status.setText(R.string.sr_lock_no_screen_lock); return
        }
        BiometricPrompt(this, ContextCompat.getMainExecutor(requireContext()),
            object : BiometricPrompt.AuthenticationCallback() {
                // Only success is handled: recording the time and rendering again reveals the
                // held-back results, and errors or failed attempts change nothing.
                override fun onAuthenticationSucceeded(res: BiometricPrompt.AuthenticationResult) {
                    vm.unlockedAtMs = System.currentTimeMillis(); render(vm.results.value)
                }
            }).authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.sr_lock_title)).setSubtitle(getString(R.string.sr_lock_subtitle))
            .setAllowedAuthenticators(auth).build())
    }

    private fun open(item: TimelineItem) {
        // Committing after the state is saved would throw, so a tap at that moment is ignored. An
        // open viewer is replaced rather than stacked.
        if (childFragmentManager.isStateSaved) return
        childFragmentManager.beginTransaction()
            .replace(R.id.viewerContainer, ViewerFragment.of(ViewerItem.Backup(item).key), "viewer").commit()
    }

    /**
     * Items of any other ViewerItem kind get no thumbnail.
     */
    override fun cachedThumb(item: ViewerItem): Bitmap? = (item as? ViewerItem.Backup)?.let { thumbs.cached(it.item.id) }
    override suspend fun thumb(item: ViewerItem): Bitmap? =
        (item as? ViewerItem.Backup)?.item?.takeIf { it.hasThumb }?.let { thumbs.load(it.id) }

    override fun showDetails(item: ViewerItem) {
        val bi = (item as? ViewerItem.Backup)?.item ?: return
        val tags = vm.results.value?.captions?.get(bi.id)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(bi.name).setMessage(listOfNotNull(tags, bi.path).joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null).show()
    }

    override fun onViewerClosed(key: String?) {
        if (key == null) return
        // The key's prefix is removed before its remainder is matched against result ids; if no
        // result in the current list matches, the grid does not scroll.
        val id = key.removePrefix("b:")
        val idx = adapter.currentList.indexOfFirst { it.id == id }
        if (idx >= 0) grid.scrollToPosition(idx)
    }

    inner class ResultAdapter(private val onOpen: (TimelineItem) -> Unit) :
        ListAdapter<TimelineItem, ResultHolder>(DIFF) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder =
            ResultHolder(LayoutInflater.from(parent.context).inflate(R.layout.v14_item_photo, parent, false))
        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            val item = getItem(position)
            // A load still running for the item this holder showed before is cancelled before the
            // holder is reused.
            holder.job?.cancel()
            val cached = thumbs.cached(item.id)
            // Setting a null bitmap on a cache miss also clears a picture left over from an
            // earlier item.
            holder.thumb.setImageBitmap(cached)
            holder.placeholder.visibility = if (cached != null) View.GONE else View.VISIBLE
            holder.itemView.setOnClickListener { onOpen(item) }
            if (cached == null && item.hasThumb) {
                // Loads run in the view's lifecycle scope, so they are cancelled when the view is
                // destroyed.
                holder.job = viewLifecycleOwner.lifecycleScope.launch {
                    val bmp = thumbs.load(item.id)
                    // If the holder has since been bound to another position, the loaded bitmap is
                    // dropped so it does not land on the wrong cell.
                    if (holder.bindingAdapterPosition == position && bmp != null) {
                        holder.thumb.setImageBitmap(bmp); holder.placeholder.visibility = View.GONE
                    }
                }
            }
        }
        /**
         * Clearing the bitmap means a recycled cell does not keep the old image until its next
         * bind.
         */
        override fun onViewRecycled(holder: ResultHolder) { holder.job?.cancel(); holder.thumb.setImageBitmap(null) }
    }
    class ResultHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.thumb)
        val placeholder: ImageView = view.findViewById(R.id.placeholder)
        var job: kotlinx.coroutines.Job? = null
    }

    companion object {
        const val TAG = "gallery_search"
        private val DIFF = object : DiffUtil.ItemCallback<TimelineItem>() {
            // Rows are matched by id, and a row redraws when its item no longer equals the old
            // one.
            override fun areItemsTheSame(o: TimelineItem, n: TimelineItem) = o.id == n.id
            override fun areContentsTheSame(o: TimelineItem, n: TimelineItem) = o == n
        }
    }
}
