package com.jalnevia.strata

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.jalnevia.strata.data.AccountEvent
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.platform.DriveCommands
import com.jalnevia.strata.platform.DrivePlatform
import com.jalnevia.strata.platform.Posture
import com.jalnevia.strata.provider.DriveChangeFollower
import com.jalnevia.strata.ui.backup.RestoreOfferSheet
import com.jalnevia.strata.ui.events.EventBanner
import com.jalnevia.strata.ui.viewer.ViewerHost
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StrataActivity : AppCompatActivity(), RestoreOfferSheet.Host, ViewerHost {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var appBar: AppBarLayout
    private lateinit var collapsingHeader: CollapsingToolbarLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var uploadFab: ExtendedFloatingActionButton
    private lateinit var adapter: FileAdapter
    private val postureState = MutableLiveData<Posture>()
    private lateinit var platform: DrivePlatform
    // The grid's command surface, handed to the drive platform.
    private lateinit var driveCommands: DriveCommands
    private lateinit var vaultSheet: BottomSheetBehavior<View>
    private var driveSync: Job? = null
    // Events already answered in this process; the banner leaves them out.
    internal val handledEvents = HashSet<String>()

    companion object

    private fun eventText(event: AccountEvent): String {
        // getQuantityString takes an Int, so the count is clamped first: 3_000_000_000 becomes
        // 2147483647 and a negative count becomes 0.
        val count = event.count.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        // A blank device name counts as absent and selects the "_unknown" wording.
        val device = event.deviceName?.takeIf(String::isNotBlank)
        // Every kind other than "mass_delete" gets the overwrite wording and note.
        var text = if (event.kind == "mass_delete") {
            device?.let { resources.getQuantityString(R.plurals.v14_event_mass_delete, count, count, it) }
                ?: resources.getQuantityString(R.plurals.v14_event_mass_delete_unknown, count, count)
        } else {
            device?.let { resources.getQuantityString(R.plurals.v14_event_mass_overwrite, count, count, it) }
                ?: resources.getQuantityString(R.plurals.v14_event_mass_overwrite_unknown, count, count)
        }
        val sample = EventBanner.sampleNames(event)
            .takeIf(List<String>::isNotEmpty)
        if (sample != null) {
            text += "\n" + getString(R.string.v14_event_sample, sample.joinToString(", "))
        }
        val note = if (event.kind == "mass_delete") {
            R.string.v14_event_note_delete
        } else {
            R.string.v14_event_note_overwrite
        }
        return listOfNotNull(text, getString(note)).joinToString("\n")
    }

    private fun resolveEvent(event: AccountEvent, action: String?) {
        // Hidden from the banner at once, before the answer is sent.
        handledEvents += event.eventId
        renderEventBanner()
        // The answer runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // first. The event then stays hidden only for this process.
        lifecycleScope.launch {
            StrataRepository(applicationContext).resolveEvent(event.eventId, action)
        }
    }

    private fun announceEvent(event: AccountEvent) {
        when (event.kind) {
            "restore_done" -> {
                // A missing, non-primitive or blank path shows the message without an Open action.
                val path = event.data?.get("path")?.takeIf { it.isJsonPrimitive }?.asString
                if (path.isNullOrBlank()) {
                    snack(getString(R.string.v14_event_restore_done))
                } else {
                    snackAction(
                        getString(R.string.v14_event_restore_done),
                        getString(R.string.v14_event_open),
                    ) { openDriveFolder(path) }
                }
            }
            "job_failed" -> {
                // The reason falls back from message to code, then to the kind name itself.
                val reason = event.data?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
                    ?: event.data?.get("code")?.takeIf { it.isJsonPrimitive }?.asString
                    ?: event.kind
                snack(getString(R.string.v14_event_job_failed, reason), isError = true)
            }
            else -> Unit
        }
    }

    /**
     * Syncs the drive's changes and moves to or refreshes the open folder to
     * match. Does nothing when there is no change follower.
     */
    internal fun followDriveChanges() {
        // Only one sync runs at a time. A call made while one is active is dropped, not queued.
        if (driveSync?.isActive == true) return
        driveSync = lifecycleScope.launch {
            val follower = DriveChangeFollower.current(applicationContext) ?: return@launch
            val plan = try {
                val capabilities = StrataRepository(applicationContext).serverFeatures()
                follower.sync(capabilities)
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                // A failed sync is dropped silently.
                return@launch
            } catch (error: RuntimeException) {
                // Other runtime failures are dropped the same way as I/O failures.
                return@launch
            }
            // With no location yet, the default DriveLocation is used.
            val location = viewModel.location.value ?: DriveLocation()
            // Only the user's own drive follows changes, and an empty plan changes nothing.
            if (!location.isOwn || plan.isEmpty) return@launch
            val destination = plan.follow(location.path)
            when {
                // A null destination without moveRows falls through to the refresh check below.
                destination == null && plan.moveRows -> {
                    // The open folder is gone: go back to the drive root.
                    snack(getString(R.string.v14_drive_folder_gone))
                    viewModel.open(location.copy(path = ""))
                }
                // When the destination equals the current path, this is skipped and the folder is
                // refreshed instead if the plan affects it.
                destination != null && destination != location.path -> {
                    snack(getString(R.string.v14_drive_folder_moved, destination))
                    viewModel.open(location.copy(path = destination))
                }
                plan.affects(location.path) -> viewModel.refreshEntries()
            }
        }
    }

    /** A snackbar with one action attached. */
    private fun snackAction(text: String, actionLabel: String, action: () -> Unit) {
        val bar = Snackbar.make(findViewById(R.id.root), text, Snackbar.LENGTH_LONG)
            .setAction(actionLabel) { action() }
        // The bar is anchored to the FAB only while the FAB is visible, so it does not cover the
        // button.
        if (uploadFab.visibility == View.VISIBLE) bar.setAnchorView(uploadFab)
        bar.show()
    }

    private fun bindPlatform() {
        appBar = findViewById(R.id.appBar)
        collapsingHeader = findViewById(R.id.collapsingHeader)
        platform = DrivePlatform(this, driveCommands)

        platform.applyHeader(appBar, collapsingHeader)

        platform.applyGrid(recyclerView)
        // getOrNull yields null for a position that is no longer in the list.
        platform.attachRows(recyclerView) { position ->
            adapter.currentList.getOrNull(position)
        }

        platform.enableDropTarget(findViewById(R.id.root))

        // Posture observers.
        platform.observePosture { posture -> postureState.value = posture }

        // The menu toggle shows the current header setting.
        toolbar.menu.findItem(R.id.menuLargeHeader)?.isChecked = platform.isLargeHeader

        vaultSheet.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) = updateBackCallback()
            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
        })

        // This sets the back callback for the sheet's initial state, before any state change is
        // reported.
        updateBackCallback()
    }
}
