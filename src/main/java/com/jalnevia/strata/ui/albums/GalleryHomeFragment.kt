/*
 * Hosts Gallery mode's tab screens in its child fragment manager. Picking a bottom-bar item sets
 * `tab`, and `show` then hides the other tab fragments and shows or creates the picked one, while
 * `openAlbum` pushes an album on the child back stack. `syncChrome` recomputes back interception
 * and tab-bar visibility from `tab`, the back stack, `viewers` and `onScreen`. It runs after tab
 * changes, back-stack changes, viewer views appearing or going, and mode pushes from `showMode`.
 * `bindTop` installs a toolbar and registers its mode pill in `switches` so later mode changes
 * reach it.
 */
package com.jalnevia.strata.ui.albums

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.platform.AppMode
import com.jalnevia.strata.platform.ModeSwitch
import com.jalnevia.strata.ui.photos.PhotosFragment
import com.jalnevia.strata.ui.sheets.AccountSheet
import com.jalnevia.strata.ui.viewer.ViewerFragment

/**
 * Gallery mode's chrome: a bottom bar switching between Photos, Albums, and
 * Search, content hosted on the shared container in child transactions with
 * fade-through. Android back resolves through [GalleryBack]: it may close an
 * open album, return to the Photos tab, or switch back to Files mode.
 */
class GalleryHomeFragment : Fragment() {

    private var tabs: BottomNavigationView? = null
    private var thumbs: PhoneThumbs? = null
    /**
     * Counts live ViewerFragment views in the child managers, kept by the lifecycle callbacks
     * below; while it is above zero the tab bar stays hidden.
     */
    private var viewers = 0
    /**
     * Mode pills registered by bindTop so showMode can update each one; emptied when the view is
     * destroyed.
     */
    private val switches = arrayListOf<MaterialButtonToggleGroup>()
    private var tab = GalleryTab.PHOTOS
    /**
     * False outside Gallery mode (set by showMode), which keeps the back callback disabled there.
     */
    private var onScreen = true

    /**
     * Starts disabled; syncChrome enables it only when GalleryBack handles the current state, so
     * otherwise the dispatcher skips it and back goes elsewhere.
     */
    private val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            when (GalleryBack.action(inAlbum(), tab, enteredFromFiles())) {
                GalleryBackAction.CLOSE_ALBUM -> childFragmentManager.popBackStack()
                GalleryBackAction.TO_FILES -> (activity as? StrataActivity)?.setMode(AppMode.FILES)
                GalleryBackAction.PHOTOS_TAB -> tabs?.selectedItemId = R.id.glTabPhotos
                else -> Unit
            }
        }
    }

    /**
     * Only openAlbum adds to this back stack (tab switches are not added), so any entry means an
     * album is open.
     */
    private fun inAlbum() = childFragmentManager.backStackEntryCount > 0

    private fun enteredFromFiles() =
        (activity as? StrataActivity)?.galleryFromFiles == true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.gl_fragment_gallery_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val bar = view.findViewById<BottomNavigationView>(R.id.glTabs)
        tabs = bar
        // Returning true lets the bar mark the item selected after the tab fragment is shown and
        // the chrome resynced.
        bar.setOnItemSelectedListener { item ->
            tab = when (item.itemId) {
                R.id.glTabAlbums -> GalleryTab.ALBUMS
                R.id.glTabSearch -> GalleryTab.SEARCH
                else -> GalleryTab.PHOTOS
            }
            show(
                when (tab) {
                    GalleryTab.ALBUMS -> TAG_ALBUMS
                    GalleryTab.SEARCH -> TAG_SEARCH
                    GalleryTab.PHOTOS -> TAG_HOME
                },
            )
            syncChrome()
            true
        }
        // Aligns `tab` with the item the bar already reports, before the first syncChrome reads
        // it.
        tab = when (bar.selectedItemId) {
            R.id.glTabAlbums -> GalleryTab.ALBUMS
            R.id.glTabSearch -> GalleryTab.SEARCH
            else -> GalleryTab.PHOTOS
        }
        // Bound to the view lifecycle, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, back)
        // Hide the tab bar on album and viewer screens. The viewer lives in the
        // CHILD fragment manager on this same container, so watch both: back-stack
        // pushes (album) and viewer fragment views coming/going.
        childFragmentManager.addOnBackStackChangedListener { syncChrome() }
        // Registered recursively (true), so viewers added in nested child managers also change the
        // count.
        childFragmentManager.registerFragmentLifecycleCallbacks(
            object : androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(
                    fm: androidx.fragment.app.FragmentManager, f: Fragment,
                    v: View, savedInstanceState: Bundle?,
                ) {
                    if (f is ViewerFragment) { viewers += 1; syncChrome() }
                }

                override fun onFragmentViewDestroyed(
                    fm: androidx.fragment.app.FragmentManager, f: Fragment,
                ) {
                    if (f is ViewerFragment) { viewers = (viewers - 1).coerceAtLeast(0); syncChrome() }
                }
            }, true,
        )
        // Only on first creation; after recreation the manager restores the tab fragments itself,
        // and adding again would duplicate them.
        if (savedInstanceState == null) show(TAG_HOME)
        syncChrome()
    }

    override fun onDestroyView() {
        switches.clear()
        super.onDestroyView()
    }

    private fun show(tag: String) {
        // commit() throws once state is saved, so the tab switch is dropped instead.
        if (childFragmentManager.isStateSaved) return
        val tx = childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.gl_fade_through_in, R.anim.gl_fade_through_out)
        // Other tabs are hidden, not removed, so their views and state survive switching back.
        for (known in listOf(TAG_HOME, TAG_ALBUMS, TAG_SEARCH)) {
            if (known != tag) childFragmentManager.findFragmentByTag(known)?.let { tx.hide(it) }
        }
        val existing = childFragmentManager.findFragmentByTag(tag)
        // For example, the first Albums tap creates an AlbumsFragment tagged TAG_ALBUMS; later
        // taps only show it.
        if (existing == null) {
            tx.add(
                R.id.glTabContainer,
                when (tag) {
                    TAG_ALBUMS -> AlbumsFragment()
                    TAG_SEARCH -> SearchFragment()
                    else -> PhotosFragment.home()
                },
                tag,
            )
        } else {
            tx.show(existing)
        }
        tx.commit()
    }

    /** Hide the tab bar while an album or the viewer is on screen and arm
     *  back-gesture interception only when [GalleryBack] handles the current state. */
    private fun syncChrome() {
        val inAlbum = inAlbum()
        // Off screen the callback is always disabled; on screen GalleryBack decides from album,
        // tab and entry source.
        back.isEnabled = onScreen && GalleryBack.handles(inAlbum, tab, enteredFromFiles())
        // The bar is gone while an album is on the back stack or any viewer view exists.
        tabs?.visibility = if (inAlbum || viewers > 0) View.GONE else View.VISIBLE
    }

    fun openAlbum(bucketId: String, name: String) {
        if (childFragmentManager.isStateSaved) return
        // Enter rises, exit and pop-enter hold, pop-exit sinks: the album is added over the tab
        // content rather than replacing it, and its back-stack entry is what inAlbum counts and
        // CLOSE_ALBUM pops.
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.gl_rise_in, R.anim.gl_hold, R.anim.gl_hold, R.anim.gl_sink_out,
            )
            .add(R.id.glTabContainer, AlbumFragment.of(bucketId, name), TAG_ALBUM)
            .addToBackStack(TAG_ALBUM)
            .commit()
    }

    /** Shared device-thumbnail loader, created lazily. */
    fun phoneThumbs(): PhoneThumbs =
        thumbs ?: PhoneThumbs(requireContext()).also { thumbs = it }

    /** Install the gallery top bar: title, overflow menu (settings + account
     *  sheet), and the shared mode pill that switches modes. */
    fun bindTop(toolbar: MaterialToolbar, root: View, title: Int) {
        toolbar.navigationIcon = null
        toolbar.setTitle(title)
        // Clearing first keeps repeated binds from stacking duplicate menu items.
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.gl_menu_gallery_home)
        toolbar.setOnMenuItemClickListener { item ->
            val activity = activity as? StrataActivity
            when (item.itemId) {
                R.id.glMenuAccount -> AccountSheet().show(parentFragmentManager, "account")
                R.id.glMenuStrataSettings -> activity?.openStrataSettings()
                R.id.glMenuSettings -> activity?.showServerSettings()
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        // The pill row is shown only if the given root contains one.
        root.findViewById<View>(R.id.modeSwitchRow)?.visibility = View.VISIBLE
        root.findViewById<MaterialButtonToggleGroup>(R.id.modeSwitch)?.let {
            switches += it
            ModeSwitch.bind(it, AppMode.GALLERY) { picked ->
                (activity as? StrataActivity)?.setMode(picked)
            }
        }
    }

    /** Host pushes mode changes: back interception stands down outside Gallery
     *  mode, and every bound mode pill and the Photos tab follow the new mode. */
    fun showMode(mode: AppMode) {
        // Set before syncChrome so the back callback sees the new mode.
        onScreen = mode == AppMode.GALLERY
        syncChrome()
        // Each registered pill is set to show the new mode.
        switches.forEach { ModeSwitch.show(it, mode) }
        (childFragmentManager.findFragmentByTag(TAG_HOME) as? PhotosFragment)?.showMode(mode)
    }

    /**
     * TAG names this fragment for its host; the private tags find the child tab fragments and
     * label the album back-stack entry.
     */
    companion object {
        const val TAG = "gallery_tabs"
        private const val TAG_HOME = "gallery_home"
        private const val TAG_ALBUMS = "gallery_albums"
        private const val TAG_SEARCH = "gallery_search"
        private const val TAG_ALBUM = "gallery_album"
    }
}
