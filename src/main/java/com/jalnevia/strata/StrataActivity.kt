package com.jalnevia.strata

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalnevia.strata.account.PimPush
import com.jalnevia.strata.account.StrataAccounts
import com.jalnevia.strata.data.AccountEvent
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.identity.DeviceIdentityChecker
import com.jalnevia.strata.platform.AppMode
import com.jalnevia.strata.platform.DriveCommands
import com.jalnevia.strata.platform.DrivePlatform
import com.jalnevia.strata.platform.DriveSearch
import com.jalnevia.strata.platform.Posture
import com.jalnevia.strata.ui.StrataViewModel
import com.jalnevia.strata.ui.backup.RestoreOfferSheet
import com.jalnevia.strata.ui.events.AccountEventsMonitor
import com.jalnevia.strata.ui.events.EventBanner
import com.jalnevia.strata.ui.viewer.ViewerHost
import com.jalnevia.strata.ui.viewer.ViewerItem
import kotlinx.coroutines.Job

/**
 * The app's main activity.
 */
class StrataActivity : RestoreOfferSheet.Host, ViewerHost, AppCompatActivity() {
companion object {
private const val STATE_GALLERY_FROM_FILES = "strata_gallery_from_files"
private const val STATE_MODE = "strata_mode"
    private const val TAG_SIGN_IN = "signin"
    private const val TAG_BACKUP = "backup"
    private const val TAG_SETUP = "backup_setup"
    private const val TAG_RESTORE = "restore"
    private const val TAG_TRASH = "trash"

}

    private lateinit var adapter: FileAdapter
    private var afterSignInJob: Job? = null
    private lateinit var appBar: AppBarLayout
    private lateinit var artifactText: TextView
    private lateinit var backCallback: OnBackPressedCallback
    private var bannerEvent: AccountEvent? = null
    private lateinit var breadcrumbs: LinearLayout
    private lateinit var collapsingHeader: CollapsingToolbarLayout
    private lateinit var driveModeSwitch: MaterialButtonToggleGroup
    private var driveSync: Job? = null
    private lateinit var emptyState: View
    private var firstRunRunning = false
    private lateinit var galleryContainer: View
    private var galleryFromFiles = false
    internal var hintedDeviceId: String? = null
    private var hintedDeviceName: String? = null
    private var identityAsked = false
    private var identityStart: Job? = null
    private lateinit var invitesText: TextView
    private var organizeAvailable = false
    private lateinit var overlay: View
    private lateinit var platform: DrivePlatform
    internal lateinit var progress: LinearProgressIndicator
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var uploadFab: ExtendedFloatingActionButton
    private lateinit var vaultSheet: BottomSheetBehavior<View>

    val viewModel: StrataViewModel by viewModels()

    // Current posture; starts flat.
    private val postureState = MutableLiveData(Posture.FLAT)

    /**
     * Read-only view of postureState; only the activity changes the posture.
     */
    val posture: LiveData<Posture>
        get() = postureState

    // The result is not used; see askForNotificationsOnce.
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    // Picked photos and videos are uploaded.
    private val photoPicker = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris -> if (uris.isNotEmpty()) viewModel.upload(uris) }
    // Picked documents are uploaded.
    private val uploadPicker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        // Keep read access where the provider allows it; a refusal is ignored.
        for (uri in uris) {
            // takePersistableUriPermission throws SecurityException when the provider offers no
            // persistable grant; catching it keeps the upload going with the temporary grant.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        viewModel.upload(uris)
    }

    // The picked document is published as a snapshot; read access is kept where possible.
    private val snapshotPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // As with uploads, a provider that refuses a persistable grant does not stop the snapshot
        // from being published.
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        viewModel.publishSnapshot(uri)
    }

    // A download waiting for the storage permission; it runs once the permission is granted.
    private var pendingDownload: Pair<String, String>? = null
    /**
     * The result only acts when a download is pending; pendingDownload holds its two arguments in
     * order.
     */
    private val storagePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val pending = pendingDownload ?: return@registerForActivityResult
        // Clearing before acting means a repeated result cannot run the same download twice, and a
        // result with nothing pending does nothing.
        pendingDownload = null
        if (granted) viewModel.download(pending.first, pending.second)
        else viewModel.message(getString(R.string.permission_storage_needed), true)
    }

    // Events seen so far, merged by EventBanner; initial results are not announced.
    internal var knownEvents: Map<String, AccountEvent> = emptyMap()
    internal val handledEvents = HashSet<String>()
    private val eventListener = object : AccountEventsMonitor.Listener {
        override fun onAccountEvents(events: List<AccountEvent>, initial: Boolean) {
            // Sync the accounts when the events call for it; failures are ignored.
            if (PimPush.shouldSync(events, initial)) runCatching { StrataAccounts.requestSyncAll(applicationContext) }
            // Merging keeps earlier events, so the banner reflects everything seen since the
            // listener started.
            knownEvents = EventBanner.merge(knownEvents, events)
            renderEventBanner()
            // The initial batch only fills the banner; later batches also announce each event
            // once.
            if (!initial) events.forEach(::announceEvent)
        }

        override fun onDriveChanged() = followDriveChanges()

        // Only wanted when there is at least one account; false on any failure.
        override fun wantsPim() = runCatching { StrataAccounts.accounts(applicationContext).isNotEmpty() }.getOrDefault(false)

        override fun onPimChanged() {
            // A failed sync request is ignored, so it cannot break event handling.
            runCatching { StrataAccounts.requestSyncAll(applicationContext) }
        }
    }
    /**
     * Created on first use, after the activity and listener exist.
     */
    private val eventsMonitor by lazy { AccountEventsMonitor(this, eventListener) }

    private var mode: AppMode = AppMode.FILES

    // Drive actions; the ones that change content only act in the user's own drive.
    private val driveCommands = object : DriveCommands {
        override fun commandUpload() {
            // With no location yet, the default DriveLocation decides whether uploads are allowed.
            if (!(viewModel.location.value ?: DriveLocation()).isOwn) {
                snack(getString(R.string.platform_drop_not_here), true)
                return
            }
            MaterialAlertDialogBuilder(this@StrataActivity)
                .setTitle(R.string.platform_upload_choose)
                .setItems(arrayOf(getString(R.string.platform_upload_photos), getString(R.string.platform_upload_files))) { _, which ->
                    if (which == 0) {
                        // Index 0 matches the first entry of the items array, the photos option;
                        // any other index opens the document picker.
                        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    } else {
                        // Any MIME type is accepted.
                        uploadPicker.launch(arrayOf("*/*"))
                    }
                }
                .show()
        }

        override fun commandNewFolder() {
            // Only an explicit false blocks the prompt, so a location that is not yet set still
            // lets the user create a folder.
            if (viewModel.location.value?.isOwn != false) promptNewFolder()
        }

        override fun commandSearch() {
            DriveSearch.show(this@StrataActivity,
                { item: FileItem -> openItem(item) },
                { item: FileItem -> showItemActions(item) },
            )
        }

        override fun commandRefresh() = viewModel.refreshEntries()
        override fun commandOpen(item: FileItem) = openItem(item)
        override fun commandShowActions(item: FileItem) = showItemActions(item)
        override fun commandTrash(item: FileItem) {
            val here = viewModel.location.value ?: DriveLocation()
            // Outside the user's own drive the request is dropped without a message.
            if (here.isOwn) trashEntry(item.name, here.childPath(item.name))
        }

        override fun commandMenuAction(item: FileItem, actionId: Int): Boolean {
            val here = viewModel.location.value ?: DriveLocation()
            val path = here.childPath(item.name)
            // Every action works on the path of the item inside the current location; preview and
            // download also pass that location's owner.
            when (actionId) {
                R.id.platformMenuPreview -> requestPreview(path, here.owner)
                R.id.platformMenuDownload -> requestDownload(path, here.owner)
                R.id.platformMenuShare -> showShareSheet(path, item.is_dir)
                R.id.platformMenuRename -> promptRename(item.name, path)
                R.id.platformMenuOffline -> makeAvailableOffline(path, item.name)
                R.id.platformMenuOfflineRemove -> removeOfflineCopy(path, item.name)
                else -> return false
            }
            return true
        }

        override fun ownPathFor(item: FileItem): String? {
            val here = viewModel.location.value ?: DriveLocation()
            // Returns null outside the user's own drive, where content-changing actions do not
            // apply.
            return if (here.isOwn) here.childPath(item.name) else null
        }

        override fun isAvailableOffline(path: String) =
            this@StrataActivity.isAvailableOffline(path)

        override fun acceptDrop(uris: List<Uri>): Boolean {
            val here = viewModel.location.value ?: DriveLocation()
            // A refused drop returns false after telling the user, so the caller knows the URIs
            // were not taken.
            if (!viewModel.isSignedIn() || !here.isOwn) {
                snack(getString(R.string.platform_drop_not_here), true)
                return false
            }
            viewModel.upload(uris)
            return true
        }

    }
    private val identityChecker by lazy { DeviceIdentityChecker(applicationContext) }

private val driveViewerItems = MutableLiveData<List<ViewerItem>>(emptyList())

    // Asks for the notification permission at most once, on Android 13 and later.
    private fun askForNotificationsOnce() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions
        // notifications need no request.
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) return
        val prefs: SharedPreferences = getSharedPreferences("strata_ui", Context.MODE_PRIVATE)
        if (prefs.getBoolean("asked_notifications", false)) return
        // The flag is saved before the request is launched, so the prompt is never shown again
        // even if the user dismisses it or the activity is recreated before the result arrives.
        prefs.edit().putBoolean("asked_notifications", true).apply()
        notificationPermission.launch("android.permission.POST_NOTIFICATIONS")
    }
}
