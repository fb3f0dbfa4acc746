package com.jalnevia.strata

import android.text.format.DateUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.data.SharedItem
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.platform.AppMode
import com.jalnevia.strata.platform.DrivePlatform
import com.jalnevia.strata.ui.UiEvent
import com.jalnevia.strata.ui.backup.RestoreOfferSheet
import com.jalnevia.strata.ui.screens.PreviewFragment
import com.jalnevia.strata.ui.screens.SignInFragment
import com.jalnevia.strata.ui.sheets.FileActionsSheet
import com.jalnevia.strata.ui.viewer.DriveEntry
import com.jalnevia.strata.ui.viewer.DriveMedia
import com.jalnevia.strata.ui.viewer.ViewerFragment
import com.jalnevia.strata.ui.viewer.ViewerHost
import com.jalnevia.strata.ui.viewer.ViewerItem
import com.jalnevia.strata.util.Format

class StrataActivity : AppCompatActivity(), RestoreOfferSheet.Host, ViewerHost {

    private var mode: AppMode? = null
    private lateinit var toolbar: MaterialToolbar
    private lateinit var collapsingHeader: CollapsingToolbarLayout
    private lateinit var uploadFab: ExtendedFloatingActionButton
    private lateinit var vaultSheet: BottomSheetBehavior<View>
    private lateinit var breadcrumbs: LinearLayout
    private lateinit var artifactText: TextView
    private lateinit var overlay: View
    private var organizeAvailable = false

    private lateinit var platform: DrivePlatform

    private fun handleEvent(event: UiEvent) {
        when (event) {
            is UiEvent.Message -> snack(event.text, event.isError)

            is UiEvent.PreviewReady ->
                push(
                    PreviewFragment.newInstance(event.name, event.file, event.remotePath, event.owner),
                    "preview",
                )

            is UiEvent.VaultArtifact -> {
                artifactText.visibility = View.VISIBLE
                artifactText.text = event.text
                snack(event.text)
            }

            is UiEvent.UpdateAvailable -> showUpdatePrompt(event.decision)
            is UiEvent.KeyMissing      -> showKeyMissing()

            is UiEvent.LinkCreated, is UiEvent.SessionExpired -> Unit

            is UiEvent.Downloaded ->
                snack(getString(R.string.downloaded_to, event.location))
        }
    }

    private fun renderLocation(where: DriveLocation) {
        toolbar.title = if (where.isOwn) getString(R.string.drive_title)
        else getString(R.string.drive_shared_prefix, where.ownerDisplay ?: where.owner)
        // renderLocation can run before platform is set, so the title is applied only once it
        // exists.
        if (::platform.isInitialized) platform.setTitle(toolbar, collapsingHeader, toolbar.title)
        toolbar.navigationIcon = if (where.isRoot && where.isOwn) null
        else ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        // Upload is offered only on our own Drive, when signed in, and in FILES mode.
        uploadFab.visibility = if (where.isOwn && viewModel.isSignedIn() && mode == AppMode.FILES)
            View.VISIBLE else View.GONE
        // New folder is offered only on our own Drive.
        toolbar.menu.findItem(R.id.menuNewFolder)?.isVisible = where.isOwn
        // Only on our own Drive, and only when organizing is available.
        toolbar.menu.findItem(R.id.menuOrganize)?.isVisible = where.isOwn && organizeAvailable

        breadcrumbs.removeAllViews()
        val rootLabel = if (where.isOwn) getString(R.string.drive_root)
        else where.ownerDisplay ?: where.owner.orEmpty()
        // The root crumb opens the same owner's Drive with an empty path.
        addCrumb(rootLabel, where.isRoot) { viewModel.open(where.copy(path = "")) }
        where.segments.forEachIndexed { i, s ->
            val sep = TextView(this).apply {
                text = "›"
                setPadding(4, 0, 4, 0)
                setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
            }
            breadcrumbs.addView(sep)
            // The last segment is the current folder and is drawn as the inert, highlighted crumb.
            addCrumb(s, i == where.segments.lastIndex) {
                // Segment index i maps to ancestor(i + 1); with segments [a, b], tapping "a"
                // passes 1.
                viewModel.open(where.ancestor(i + 1))
            }
        }
    }

    private fun addCrumb(label: String, current: Boolean, onClick: () -> Unit) {
        val chip = Chip(this).apply {
            text = label
            isCheckable = false
            isClickable = !current
            chipStrokeWidth = 0f
            if (current) setChipBackgroundColorResource(R.color.md_primary_container)
            // setOnClickListener makes a view clickable again, so this check is what keeps the
            // current crumb from navigating.
            setOnClickListener { if (!current) onClick() }
        }
        breadcrumbs.addView(chip)
    }

    // ── Overlay fragments ─────────────

    private fun push(fragment: Fragment, tag: String) {
        // Committing after state is saved would throw, so the fragment is dropped instead of
        // shown.
        if (supportFragmentManager.isStateSaved) return
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out,
            )
            .add(R.id.overlay, fragment, tag)
            .addToBackStack(tag)
            .commit()
        overlay.visibility = View.VISIBLE
    }

    private fun showSignIn() {
        uploadFab.visibility = View.GONE
        if (supportFragmentManager.findFragmentByTag("signin") == null &&
            !supportFragmentManager.isStateSaved
        ) {
            // A fresh sign-in replaces everything instead of stacking copies.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // commitNow cannot join the back stack, so the sign-in screen is never popped by back;
            // back reaches the moveTaskToBack branch instead.
            supportFragmentManager.beginTransaction()
                .replace(R.id.overlay, SignInFragment(), "signin")
                .commitNow()
            vaultSheet.state = BottomSheetBehavior.STATE_HIDDEN
            overlay.visibility = View.VISIBLE
        }
    }

    private fun hideSignIn() {
        supportFragmentManager.findFragmentByTag("signin")?.let {
            if (!supportFragmentManager.isStateSaved) {
                // Removed synchronously so that syncOverlay below already sees the sign-in screen
                // gone.
                supportFragmentManager.beginTransaction().remove(it).commitNow()
            }
        }
        syncOverlay()
        viewModel.location.value?.let(::renderLocation)
    }

    /** After any pop/remove, re-derive whether the overlay should be visible. */
    private fun syncOverlay() {
        // Only fragments in the overlay container count; a fragment that is still attached but
        // being removed is excluded by isAdded.
        val hasFragment = supportFragmentManager.fragments.any {
            it.id == R.id.overlay && it.isAdded
        }
        overlay.visibility = if (hasFragment) View.VISIBLE else View.GONE
    }

    /**
     * Order matters: an open sheet closes first, then stacked overlays pop, and only then does
     * back move up a folder or leave.
     */
    private fun handleBack() {
        when {
            vaultSheet.state != BottomSheetBehavior.STATE_HIDDEN ->
                vaultSheet.state = BottomSheetBehavior.STATE_HIDDEN
            supportFragmentManager.backStackEntryCount > 0 ->
                supportFragmentManager.popBackStack()
            supportFragmentManager.findFragmentByTag("signin") != null ->
                moveTaskToBack(true)
            mode == AppMode.GALLERY -> finish()
            // goUp returns false at the root, which falls through to finish.
            viewModel.goUp() -> Unit
            else -> finish()
        }
    }

    internal fun openItem(item: FileItem) {
        when {
            item.is_dir -> viewModel.openFolder(item)
            DriveMedia.opens(item.name, false) -> openInViewer(item)
            else -> showItemActions(item)
        }
    }

    // ── Viewer ──────────────────

    private val driveViewerItems = MutableLiveData<List<ViewerItem>>()
    override val viewerItems: LiveData<List<ViewerItem>> get() = driveViewerItems

    private fun openInViewer(item: FileItem) {
        if (supportFragmentManager.isStateSaved) return
        // With no location yet, the default DriveLocation is used.
        val where = viewModel.location.value ?: DriveLocation()
        val siblings = viewModel.entries.value.orEmpty()
            .map { DriveEntry(it.name, it.is_dir, it.size, it.updated) }
        val pages = DriveMedia.pages(where.path, where.owner, siblings)
        // If the tapped item is not among the viewer pages, nothing opens.
        val start = pages.firstOrNull { it.name == item.name } ?: return
        // Set before the fragment is added, so the viewer finds the full page list when it starts.
        driveViewerItems.value = pages
        // The viewer replaces the overlay content without a back stack entry; onViewerClosed
        // re-derives the overlay visibility.
        supportFragmentManager.beginTransaction()
            .replace(R.id.overlay, ViewerFragment.of(start.key), "viewer")
            .commit()
        overlay.visibility = View.VISIBLE
    }

    override fun showDetails(item: ViewerItem) {
        val drive = item as? ViewerItem.Drive ?: return
        // listOfNotNull drops the date line when modifiedMs is null; a path "a/b.jpg" is shown as
        // "/a/b.jpg".
        val facts = listOfNotNull(
            drive.modifiedMs?.let {
                DateUtils.formatDateTime(
                    this, it,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR,
                )
            },
            Format.size(drive.size),
            "/${drive.path}",
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(drive.name)
            .setMessage(facts.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onViewerClosed(key: String) {
        // Posted so the check runs after the viewer's removal has taken effect; checking right
        // away could still find the viewer and leave the overlay shown.
        overlay.post { syncOverlay() }
    }

    internal fun showItemActions(item: FileItem) {
        val where = viewModel.location.value ?: DriveLocation()
        FileActionsSheet.newInstance(
            name = item.name,
            path = where.childPath(item.name),
            owner = where.owner,
            isDir = item.is_dir,
            subtitle = FileIcons.subtitle(item),
            mode = if (where.isOwn) FileActionsSheet.Mode.OWN else FileActionsSheet.Mode.SHARED,
        ).show(supportFragmentManager, "actions")
    }

    fun showSharedFileActions(item: SharedItem) {
        FileActionsSheet.newInstance(
            name = item.name?.takeIf(String::isNotBlank) ?: item.path.substringAfterLast('/'),
            path = item.path,
            owner = item.owner,
            isDir = item.is_dir,
            subtitle = getString(R.string.shared_by, item.owner_display ?: item.owner),
            mode = FileActionsSheet.Mode.SHARED,
        ).show(supportFragmentManager, "actions")
    }

    fun showTrashActions(item: FileItem) {
        FileActionsSheet.newInstance(
            name = item.name,
            path = StrataRepository.trashPath(item.name),
            owner = null,
            isDir = item.is_dir,
            subtitle = FileIcons.subtitle(item),
            mode = FileActionsSheet.Mode.TRASH,
        ).show(supportFragmentManager, "actions")
    }

}
