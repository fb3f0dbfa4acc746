package com.jalnevia.strata

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.jalnevia.strata.data.AccountEvent
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.organize.OrganizeResult
import com.jalnevia.strata.platform.AppEntry
import com.jalnevia.strata.platform.AppMode
import com.jalnevia.strata.platform.ModeSwitch
import com.jalnevia.strata.ui.albums.GalleryHomeFragment
import com.jalnevia.strata.ui.backup.RestoreOfferSheet
import com.jalnevia.strata.ui.events.EventBanner
import com.jalnevia.strata.ui.settings.StrataSettingsActivity
import com.jalnevia.strata.ui.viewer.ViewerHost
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StrataActivity : AppCompatActivity(), RestoreOfferSheet.Host, ViewerHost {

    /** The app's top-level mode. */
    var mode: AppMode = AppMode.FILES
        private set

    /** True while the gallery was entered by a person-initiated step away from Files. */
    var galleryFromFiles = false
        private set

    private lateinit var appBar: AppBarLayout
    private lateinit var emptyState: View
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var galleryContainer: View
    private lateinit var driveModeSwitch: MaterialButtonToggleGroup
    private lateinit var uploadFab: ExtendedFloatingActionButton
    private lateinit var vaultSheet: BottomSheetBehavior<View>

    private var bannerEvent: AccountEvent? = null
    private var knownEvents: Map<String, AccountEvent> = emptyMap()
    private val handledEvents = HashSet<String>()

    /**
     * Organize changed the tree. Refresh if the shown folder is the organized one (or
     * inside it); then the undo snackbar.
     */
    fun onOrganized(runId: String, result: OrganizeResult, path: String) {
        val here = viewModel.location.value ?: DriveLocation()
        // The refresh covers the shown folder, anything under it, and everything when the
        // organized path is empty. The "/" suffix keeps a sibling out: organizing "/a/b" refreshes
        // "/a/b/c" but not "/a/bc".
        if (here.isOwn &&
            (here.path == path || here.path.startsWith("$path/") || path.isEmpty())
        ) {
            viewModel.refreshEntries()
        }
        val msg = resources.getQuantityString(
            R.plurals.org_done, result.applied, result.applied,
        ).let {
            if (result.skipped > 0) {
                it + ". " +
                    resources.getQuantityString(
                        R.plurals.org_done_skipped, result.skipped, result.skipped,
                    )
            } else {
                it
            }
        }
        // Undo is offered only when something was applied.
        if (result.applied > 0) {
            snackAction(msg, getString(R.string.org_undo)) { undoOrganize(runId) }
        } else {
            snack(msg)
        }
    }

    /**
     * Roll an organize run back. `onDone` runs after success or failure.
     */
    fun undoOrganize(runId: String, onDone: () -> Unit = {}) {
        snack(getString(R.string.org_undoing))
        lifecycleScope.launch {
            try {
                val client = StrataRepository(applicationContext).organize()
                val snap = withContext(Dispatchers.IO) {
                    client.glassAction(
                        "undo organize run $runId",
                        GlassTicker.ORGANIZE_UNDO_WHY,
                        org.json.JSONObject().put("runId", runId),
                    ) { c, ticket, admin -> c.polishUndo(ticket, runId, admin) }
                }
                // A missing undone count is reported as zero.
                val n = snap.run.result.undone ?: 0
                val msg = resources.getQuantityString(R.plurals.org_undone, n, n)
                    .let {
                        if (snap.run.result.undoSkipped > 0) {
                            it + ". " + getString(R.string.org_undo_partly)
                        } else {
                            it
                        }
                    }
                snack(msg)
                viewModel.refreshEntries()
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                snack(getString(R.string.org_failed, e.message ?: e.javaClass.simpleName), true)
            } finally {
                onDone()
            }
        }
    }

    /** A person-initiated step into Gallery mode. */
    fun openPhotos() = setMode(AppMode.GALLERY)

    /**
     * Wire the mode switch and resolve the starting mode. The intent is read only on
     * a fresh start.
     */
    private fun bindModes(savedInstanceState: Bundle?) {
        galleryContainer = findViewById(R.id.galleryContainer)
        driveModeSwitch = appBar.findViewById(R.id.modeSwitch)
        ModeSwitch.bind(driveModeSwitch, mode) { setMode(it) }
        // A saved state means a re-creation, so the launch intent is ignored and the saved mode
        // wins.
        val intentMode = if (savedInstanceState == null) {
            AppEntry.modeOf(
                intent.action,
                intent.component?.className,
                intent.getStringExtra("com.jalnevia.strata.extra.MODE"),
            )
        } else {
            null
        }
        // The startup switch passes byPerson = false, so it always clears the detour flag; the
        // block below restores it from saved state.
        setMode(
            AppEntry.startMode(
                intentMode,
                savedInstanceState?.getString(KEY_MODE),
            ),
            byPerson = false,
        )
        // Restore the flag only if the restored mode is still Gallery, since the flag means
        // nothing in Files.
        if (savedInstanceState?.getBoolean(KEY_GALLERY_FROM_FILES) == true &&
            mode == AppMode.GALLERY
        ) {
            // Restore the detour flag saved with the state.
            galleryFromFiles = true
            (supportFragmentManager.findFragmentById(R.id.galleryContainer) as? GalleryHomeFragment)
                ?.showMode(mode)
        }
    }

    /**
     * Switch the app's mode. A person-initiated step away from Files marks a detour
     * from Files; any other switch clears it.
     */
    fun setMode(next: AppMode, byPerson: Boolean = true) {
        // A person's step away from Files sets the flag, and later person-made steps between
        // non-Files modes keep it. Returning to Files, or any switch with byPerson = false, clears
        // it. For example, FILES→GALLERY by a person gives true, but the startup switch gives
        // false.
        galleryFromFiles = if (next != AppMode.FILES && byPerson) {
            mode == AppMode.FILES || galleryFromFiles
        } else {
            false
        }
        mode = next
        // setMode can run before bindModes has bound the switch.
        if (::driveModeSwitch.isInitialized) ModeSwitch.show(driveModeSwitch, next)
        (supportFragmentManager.findFragmentById(R.id.galleryContainer) as? GalleryHomeFragment)
            ?.let { next.let(it::showMode) }
        applyMode()
    }

    /** Apply the live mode to visibility and back routing; enter the home once. */
    private fun applyMode() {
        // Views are bound later than the first mode may be set; until then only the field changes.
        if (!::galleryContainer.isInitialized) return
        val gallery = mode == AppMode.GALLERY
        appBar.visibility = if (gallery) View.GONE else View.VISIBLE
        swipeRefresh.visibility = if (gallery) View.GONE else View.VISIBLE
        if (gallery) {
            // Drive-only views are hidden while the gallery is shown.
            emptyState.visibility = View.GONE
            uploadFab.visibility = View.GONE
            vaultSheet.state = BottomSheetBehavior.STATE_HIDDEN
        } else {
            viewModel.location.value?.let(::renderLocation)
            val hasEntries = !viewModel.entries.value.isNullOrEmpty()
            // The empty state stays hidden while loading and while signed out, so it only appears
            // for a signed-in empty folder.
            emptyState.visibility = if (
                hasEntries || viewModel.loading.value == true || !viewModel.isSignedIn()
            ) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        galleryContainer.visibility = if (gallery) View.VISIBLE else View.GONE
        // The gallery home needs a signed-in account.
        if (gallery && viewModel.isSignedIn()) ensureGalleryHome()
        updateBackCallback()
    }

    /** Adds the gallery home once, unless the state is already saved. */
    private fun ensureGalleryHome() {
        // commitNow after the state is saved would throw, so the home is then left out.
        if (supportFragmentManager.isStateSaved) return
        // Keeps a single home, including one restored by the fragment manager.
        if (supportFragmentManager.findFragmentById(R.id.galleryContainer) != null) return
        supportFragmentManager.beginTransaction()
            .replace(R.id.galleryContainer, GalleryHomeFragment(), "gallery_tabs")
            .commitNow()
    }

    /** Removes the gallery home, if any, unless the state is already saved. */
    private fun dropGalleryHome() {
        val home = supportFragmentManager.findFragmentById(R.id.galleryContainer) ?: return
        // After the state is saved the home stays attached.
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.beginTransaction().remove(home).commitNow()
        }
    }

    fun openStrataSettings() {
        startActivity(Intent(this, StrataSettingsActivity::class.java))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_MODE, mode.name)
        outState.putBoolean(KEY_GALLERY_FROM_FILES, galleryFromFiles)
    }

    /** Open a Drive folder by its path; clears the back stack and hides the vault sheet first. */
    fun openDriveFolder(path: String) {
        // Popping after the state is saved would throw; the back stack is then kept.
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack(
                null,
                androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE,
            )
        }
        vaultSheet.state = BottomSheetBehavior.STATE_HIDDEN
        // Going to Files clears the gallery detour flag.
        setMode(AppMode.FILES)
        viewModel.open(DriveLocation(path))
    }

    private fun bindEventBanner() {
        findViewById<View>(R.id.eventKeep).setOnClickListener {
            // No event, no action.
            bannerEvent?.let { resolveEvent(it, "keep") }
        }
        findViewById<View>(R.id.eventRestore).setOnClickListener {
            bannerEvent?.let { resolveEvent(it, "restore") }
        }
    }

    /** Recompute the banner from the known events. */
    internal fun renderEventBanner() {
        val shown = EventBanner.pick(knownEvents.values, handledEvents)
        bannerEvent = shown
        val banner = findViewById<View>(R.id.eventBanner)
        // bannerEvent is kept even when hidden; the buttons can't be reached then.
        if (shown == null || !viewModel.isSignedIn()) {
            banner.visibility = View.GONE
            return
        }
        findViewById<TextView>(R.id.eventText).text = eventText(shown)
        banner.visibility = View.VISIBLE
    }

    private companion object {
        const val KEY_MODE = "strata_mode"
        const val KEY_GALLERY_FROM_FILES = "strata_gallery_from_files"
    }
}
