package com.jalnevia.strata

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalnevia.strata.account.PimPush
import com.jalnevia.strata.account.StrataAccountActivity
import com.jalnevia.strata.account.StrataAccounts
import com.jalnevia.strata.backup.BackupScheduler
import com.jalnevia.strata.data.AccountEvent
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.data.DownloadSink
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.data.ServerFeatures
import com.jalnevia.strata.data.ServerFeaturesCache
import com.jalnevia.strata.data.SharedItem
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.data.UpdateDecision
import com.jalnevia.strata.identity.DeviceIdentityChecker
import com.jalnevia.strata.organize.OrganizeResult
import com.jalnevia.strata.platform.AppEntry
import com.jalnevia.strata.platform.AppMode
import com.jalnevia.strata.platform.DriveCommands
import com.jalnevia.strata.platform.DrivePlatform
import com.jalnevia.strata.platform.DriveSearch
import com.jalnevia.strata.platform.ModeSwitch
import com.jalnevia.strata.platform.Posture
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.provider.DriveChangeFollower
import com.jalnevia.strata.provider.DriveFiles
import com.jalnevia.strata.ui.AuthState
import com.jalnevia.strata.ui.StrataViewModel
import com.jalnevia.strata.ui.UiEvent
import com.jalnevia.strata.ui.albums.GalleryHomeFragment
import com.jalnevia.strata.ui.backup.BackupFragment
import com.jalnevia.strata.ui.backup.BackupSetupFragment
import com.jalnevia.strata.ui.backup.FirstRunPrefs
import com.jalnevia.strata.ui.backup.FixRoute
import com.jalnevia.strata.ui.backup.FixRouter
import com.jalnevia.strata.ui.backup.RestoreFragment
import com.jalnevia.strata.ui.backup.RestoreOffer
import com.jalnevia.strata.ui.backup.RestoreOfferSheet
import com.jalnevia.strata.ui.backup.RestoreOffers
import com.jalnevia.strata.ui.backup.RunOutcomes
import com.jalnevia.strata.ui.events.AccountEventsMonitor
import com.jalnevia.strata.ui.events.EventBanner
import com.jalnevia.strata.ui.organize.OrganizeFragment
import com.jalnevia.strata.ui.organize.OrganizeHistoryFragment
import com.jalnevia.strata.ui.screens.LinksFragment
import com.jalnevia.strata.ui.screens.PreviewFragment
import com.jalnevia.strata.ui.screens.SharedWithMeFragment
import com.jalnevia.strata.ui.screens.SignInFragment
import com.jalnevia.strata.ui.screens.TrashFragment
import com.jalnevia.strata.ui.settings.StrataSettingsActivity
import com.jalnevia.strata.ui.sheets.AccountSheet
import com.jalnevia.strata.ui.sheets.FileActionsSheet
import com.jalnevia.strata.ui.sheets.ShareSheet
import com.jalnevia.strata.ui.viewer.DriveEntry
import com.jalnevia.strata.ui.viewer.DriveMedia
import com.jalnevia.strata.ui.viewer.ViewerFragment
import com.jalnevia.strata.ui.viewer.ViewerHost
import com.jalnevia.strata.ui.viewer.ViewerItem
import com.jalnevia.strata.update.ApkInstaller
import com.jalnevia.strata.update.UpdatePolicy
import com.jalnevia.strata.update.UpdateScheduler
import com.jalnevia.strata.util.Format
import com.jalnevia.strata.work.ClientConfigScheduler
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    /**
     * Bundle keys written in onSaveInstanceState and read back in bindModes, so that the mode and
     * the gallery detour flag survive recreation.
     */
    private const val KEY_MODE = "strata_mode"
    private const val KEY_GALLERY_FROM_FILES = "strata_gallery_from_files"

    /**
     * Intent extra asking the drive screen to open the account screen once the user is signed in.
     */
    const val EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN = "com.jalnevia.strata.account.ADD_AFTER_SIGN_IN"
}

    /**
     * Created in onCreate before bindPlatform, which reads its currentList to map row positions to
     * items.
     */
    private lateinit var adapter: FileAdapter
    private lateinit var appBar: AppBarLayout
    private lateinit var artifactText: TextView
    private lateinit var backCallback: OnBackPressedCallback
    /**
     * The event the banner is showing at the moment; renderEventBanner sets it and the keep and
     * restore buttons act on it, so they always answer the event that is on screen.
     */
    private var bannerEvent: AccountEvent? = null
    private lateinit var breadcrumbs: LinearLayout
    private lateinit var collapsingHeader: CollapsingToolbarLayout
    /**
     * Found inside appBar in bindModes; setMode checks isInitialized before using it.
     */
    private lateinit var driveModeSwitch: MaterialButtonToggleGroup
    /**
     * The running followDriveChanges job; a new sync is not started while this one is still
     * active.
     */
    private var driveSync: Job? = null
    private lateinit var emptyState: View
    /**
     * Guards firstRun against overlapping launches; its coroutine resets it in a finally block.
     */
    private var firstRunRunning = false
    private lateinit var galleryContainer: View
    private lateinit var invitesText: TextView
    /**
     * The last organize capability applyFeatureMenus saw; false until features arrive and set back
     * to false when features are null, as after sign-out.
     */
    private var organizeAvailable = false
    private lateinit var overlay: View
    /**
     * Built in bindPlatform with driveCommands; onKeyDown, onProvideKeyboardShortcuts and
     * renderLocation check isInitialized because they can run before that.
     */
    private lateinit var platform: DrivePlatform
    internal lateinit var progress: LinearProgressIndicator
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var uploadFab: ExtendedFloatingActionButton
    /**
     * Starts hidden and is expanded only by showVaultTools; its state feeds driveVisible,
     * updateBackCallback and handleBack.
     */
    private lateinit var vaultSheet: BottomSheetBehavior<View>

    /**
     * Scoped to the activity through viewModels(), so it outlives configuration changes while the
     * views above are found again.
     */
    val viewModel: StrataViewModel by viewModels()

    // Current posture; starts flat.
    private val postureState = MutableLiveData(Posture.FLAT)

    /**
     * A read-only view of postureState; the posture observer set up in bindPlatform writes new
     * values into it.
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
            // takePersistableUriPermission throws when the provider offers no persistable grant;
            // runCatching swallows that, so the upload goes ahead either way.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        // The whole batch goes to the view model in one call.
        viewModel.upload(uris)
    }

    // The picked document is published as a snapshot; read access is kept where possible.
    private val snapshotPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // The same persistable-grant attempt as for uploads; a null URI means the picker was
        // cancelled and nothing is published.
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Publishing runs whether or not the grant could be kept.
        viewModel.publishSnapshot(uri)
    }

    // A download waiting for the storage permission; it runs once the permission is granted.
    private var pendingDownload: Pair<String, String?>? = null
    /**
     * Gets the answer to the WRITE_EXTERNAL_STORAGE request that requestDownload starts; with no
     * download pending, the answer is ignored.
     */
    private val storagePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val pending = pendingDownload ?: return@registerForActivityResult
        // Cleared before acting, so a later answer cannot repeat the same download.
        pendingDownload = null
        // Granted: the saved path and owner go to viewModel.download; denied: an error message is
        // shown instead.
        if (granted) viewModel.download(pending.first, pending.second)
        else viewModel.message(getString(R.string.permission_storage_needed), true)
    }

    // Events seen so far, merged by EventBanner; initial results are not announced.
    /**
     * The last-known events per account; cleared when the user is signed out.
     */
    internal var knownEvents: Map<String, AccountEvent> = emptyMap()
    /**
     * Ids of events the user answered through the banner; they go to EventBanner.pick together
     * with knownEvents, and resolveEvent adds an id before the answer is sent.
     */
    internal val handledEvents = HashSet<String>()
    /**
     * Callbacks from AccountEventsMonitor: event batches update the banner and may trigger an
     * account sync, drive changes start followDriveChanges, and PIM changes request an account
     * sync.
     */
    private val eventListener = object : AccountEventsMonitor.Listener {
        override fun onAccountEvents(events: List<AccountEvent>, initial: Boolean) {
            // Sync the accounts when the events call for it; failures are ignored.
            if (PimPush.shouldSync(events, initial)) runCatching { StrataAccounts.requestSyncAll(applicationContext) }
            // Banner state is merged even for the initial batch, so events that already exist show
            // at once; only the announcements below are skipped for it.
            knownEvents = EventBanner.merge(knownEvents, events)
            renderEventBanner()
            // Only restore_done and job_failed events produce a snackbar in announceEvent; every
            // other kind only affects the banner.
            if (!initial) events.forEach(::announceEvent)
        }

        // Goes to followDriveChanges, which ignores the call while a sync is already running.
        override fun onDriveChanged() = followDriveChanges()

        // Only wanted when there is at least one account; false on any failure.
        override fun wantsPim() = runCatching { StrataAccounts.accounts(applicationContext).isNotEmpty() }.getOrDefault(false)

        // Any PIM change requests a sync of every account; errors from the account layer are
        // dropped.
        override fun onPimChanged() {
            runCatching { StrataAccounts.requestSyncAll(applicationContext) }
        }
    }
    /**
     * Lazy because it needs the listener above; onCreate binds it to this activity and the auth
     * observer calls kick() after each sign-in.
     */
    private val eventsMonitor by lazy { AccountEventsMonitor(this, eventListener) }

    // Drive actions; the ones that change content only act in the user's own drive.
    private val driveCommands = object : DriveCommands {
        // A null location counts as a default DriveLocation, so the own-drive check still gets a
        // value; outside the own drive a snackbar explains and no picker opens.
        override fun commandUpload() {
            if (!(viewModel.location.value ?: DriveLocation()).isOwn) {
                snack(getString(R.string.platform_drop_not_here), true)
                return
            }
            // Item 0 picks photos and videos through the visual media picker; item 1 picks
            // documents of any type through the document picker.
            MaterialAlertDialogBuilder(this@StrataActivity)
                .setTitle(R.string.platform_upload_choose)
                .setItems(arrayOf(getString(R.string.platform_upload_photos), getString(R.string.platform_upload_files))) { _, which ->
                    if (which == 0) {
                        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    } else {
                        uploadPicker.launch(arrayOf("*/*"))
                    }
                }
                .show()
        }

        // A null location passes this check (null != false), so only a location known to be
        // foreign blocks the new-folder prompt.
        override fun commandNewFolder() {
            if (viewModel.location.value?.isOwn != false) promptNewFolder()
        }

        // DriveSearch gets the activity plus two adapters built around it, one for opening a found
        // path and one for showing messages.
        override fun commandSearch() {
            DriveSearch.show(this@StrataActivity,
                SearchPathOpener(this@StrataActivity),
                SearchMessageSnack(this@StrataActivity),
            )
        }

        override fun commandRefresh() = viewModel.refreshEntries()
        override fun commandOpen(item: FileItem) = openItem(item)
        override fun commandShowActions(item: FileItem) = showItemActions(item)
        // Trash acts only in the user's own drive; in a shared location the call does nothing and
        // shows no message.
        override fun commandTrash(item: FileItem) {
            val here = viewModel.location.value ?: DriveLocation()
            if (here.isOwn) trashEntry(item.name, here.childPath(item.name))
        }

        // Builds the item's full path from the current location and maps the platform menu id to
        // its action; an unknown id returns false so the caller can handle it.
        override fun commandMenuAction(item: FileItem, actionId: Int): Boolean {
            val here = viewModel.location.value ?: DriveLocation()
            val path = here.childPath(item.name)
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

        // A null result marks an item outside the user's own drive, so callers can tell own items
        // from shared ones.
        override fun ownPathFor(item: FileItem): String? {
            val here = viewModel.location.value ?: DriveLocation()
            return if (here.isOwn) here.childPath(item.name) else null
        }

        override fun isAvailableOffline(path: String) =
            this@StrataActivity.isAvailableOffline(path)

        // The return value tells the drop target whether the drop was taken; it is refused while
        // signed out or outside the own drive.
        override fun acceptDrop(uris: List<Uri>): Boolean {
            val here = viewModel.location.value ?: DriveLocation()
            if (!viewModel.isSignedIn() || !here.isOwn) {
                snack(getString(R.string.platform_drop_not_here), true)
                return false
            }
            viewModel.upload(uris)
            return true
        }

    }

/**
 * Viewer pages, replaced by openInViewer and exposed through viewerItems; empty until the first
 * media item is opened.
 */
private val driveViewerItems = MutableLiveData<List<ViewerItem>>(emptyList())

    // Asks for the notification permission at most once, on Android 13 and later.
    private fun askForNotificationsOnce() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions have
        // nothing to ask.
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) return
        val prefs: SharedPreferences = getSharedPreferences("strata_ui", Context.MODE_PRIVATE)
        // The flag is stored before the request is launched, so a dismissed dialog or a recreation
        // during the request does not lead to a second prompt.
        if (prefs.getBoolean("asked_notifications", false)) return
        prefs.edit().putBoolean("asked_notifications", true).apply()
        notificationPermission.launch("android.permission.POST_NOTIFICATIONS")
    }

    /**
     * Order matters: views are found first, then the toolbar, vault tools and view model observers
     * are bound, then the back callback is added, then bindPlatform sets appBar, and only after
     * that can bindModes find the mode switch inside appBar and apply the starting mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        breadcrumbs = findViewById(R.id.breadcrumbs)
        recyclerView = findViewById(R.id.recyclerView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        emptyState = findViewById(R.id.emptyState)
        progress = findViewById(R.id.progress)
        uploadFab = findViewById(R.id.uploadFab)
        overlay = findViewById(R.id.overlay)
        artifactText = findViewById(R.id.artifactText)
        invitesText = findViewById(R.id.invitesText)
        // Hidden until showVaultTools expands it.
        vaultSheet = BottomSheetBehavior.from(findViewById<View>(R.id.vaultSheet)).apply {
            state = BottomSheetBehavior.STATE_HIDDEN
        }

        // A tap opens the entry; the more button shows its actions.
        adapter = FileAdapter(
            onOpen = { selected -> openItemFromList(selected) },
            onMore = { selected -> showItemActionsFromList(selected) },
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Pull-to-refresh reloads the listing; the loading observer stops the spinner once loading
        // ends.
        swipeRefresh.setOnRefreshListener { viewModel.refreshEntries() }
        uploadFab.setOnClickListener { driveCommands.commandUpload() }
        /* Scrolling down shrinks the upload button to its icon; scrolling up extends it again. */
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    // The 8-pixel dead zone keeps small jitters from toggling the button: a dy of
                    // 5 changes nothing, 12 shrinks it and -12 extends it.
                    if (dy > 8) uploadFab.shrink() else if (dy < -8) uploadFab.extend()
                }
            },
        )

        bindToolbar()
        bindVaultTools()
        bindViewModel()

        // Every push or pop changes what back should do and whether the overlay still holds
        // anything.
        supportFragmentManager.addOnBackStackChangedListener {
            syncOverlay()
            updateBackCallback()
        }
        // handleBack runs only while updateBackCallback keeps this callback enabled; otherwise
        // back falls through to the system default.
        backCallback = onBackPressedDispatcher.addCallback(this) { handleBack() }

        // Must come before bindModes, which reads appBar as assigned here.
        bindPlatform()

        bindModes(savedInstanceState)
        // handleRuneCallback clears intent.data once it has used it, so the same callback link is
        // not handled twice.
        handleRuneCallback(intent)

        /* Background scheduling is best-effort; failures are ignored. */
        runCatching { ClientConfigScheduler.schedule(applicationContext) }
        // Both schedulers are started on every creation; how they treat work that is already
        // scheduled is up to them.
        runCatching { UpdateScheduler.schedule(applicationContext) }
        /* Apply the client config once the immediate refresh has finished. */
        runCatching {
            // Watches the one-off unique work with this name; as soon as any of its runs has
            // finished (succeeded, failed or cancelled), the stored client config is applied
            // again.
            androidx.work.WorkManager.getInstance(applicationContext)
                .getWorkInfosForUniqueWorkLiveData("strata-client-config-now")
                .observe(this) { infos ->
                    if (infos.any { it.state.isFinished }) applyClientConfig()
                }
        }
        /* Dismiss the server-mode notice. */
        findViewById<View>(R.id.noticeDismiss).setOnClickListener {
            // Only hides the banner for now; applyClientConfig shows it again on a later resume if
            // takeNotices returns notices.
            findViewById<View>(R.id.noticeBanner).visibility = View.GONE
        }

        // Started before any sign-in so that afterSignIn can join this job and use its hint.
        startIdentityCheck()
        runCatching { BackupScheduler.apply(applicationContext) }
        // Backup and platform intents are handled after the mode is set, since both can push
        // fragments or switch the mode.
        handleBackupIntent(intent)

        handlePlatformIntent(intent)

        askForNotificationsOnce()
        // The event monitor is bound last, once the banner views, the view model and the listener
        // it calls into are all ready.
        bindEventBanner()
        eventsMonitor.bind(this)
    }

    /* ---- feature-dependent menu items ---- */

    private fun refreshServerFeatures() {
        // Does nothing until the toolbar menu holding the Photos item exists.
        if (toolbar.menu.findItem(R.id.menuPhotos) == null) return
        if (!viewModel.isSignedIn()) {
            /* Signed out: hide feature UI immediately. */
            applyFeatureMenus(null)
            return
        }
        /* Apply the cached features right away so the entry points don't flash before the fetch
         * resolves… */
        applyFeatureMenus(ServerFeaturesCache.last())
        lifecycleScope.launch {
            // Only IOException is swallowed, which leaves the cached features in place;
            // cancellation is rethrown so the coroutine still ends when the lifecycle does.
            val features = try {
                StrataRepository(applicationContext).serverFeatures()
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                return@launch
            }
            /* …and re-check the session, which may have ended during the fetch. */
            applyFeatureMenus(if (viewModel.isSignedIn()) features else null)
        }
    }

    /* Photos follows the server timeline capability; organize follows the organize capability and
     * stays hidden in a location that isn't the user's own. */
    private fun applyFeatureMenus(features: ServerFeatures?) {
        // Null features hide Photos and set organizeAvailable to false, so after sign-out the
        // Photos, Organize and Organize history entries are all hidden.
        toolbar.menu.findItem(R.id.menuPhotos)?.isVisible = features?.timeline == true
        organizeAvailable = features?.organize == true
        // A null location does not count as foreign here.
        val foreign = viewModel.location.value?.isOwn == false
        // History stays reachable outside the own drive; only starting a new organize needs an own
        // location.
        toolbar.menu.findItem(R.id.menuOrganize)?.isVisible = organizeAvailable && !foreign
        toolbar.menu.findItem(R.id.menuOrganizeHistory)?.isVisible = organizeAvailable
    }

    /* Gate for every organize entry point: the server capability and a signed-in session. */
    fun canOrganize(): Boolean = organizeAvailable && viewModel.isSignedIn()

    /**
     * Refuses with a snackbar unless canOrganize is true; otherwise it hides the vault sheet and
     * pushes OrganizeFragment unless a fragment tagged organize is already present.
     */
    fun openOrganize(path: String) {
        if (!canOrganize()) {
            snack(getString(R.string.org_unavailable), true)
            return
        }
        vaultSheet.state = BottomSheetBehavior.STATE_HIDDEN
        if (supportFragmentManager.findFragmentByTag("organize") == null) {
            push(OrganizeFragment.newInstance(path), "organize")
        }
    }

    /** The app's top-level mode. */
    var mode: AppMode = AppMode.FILES
        /**
         * Changed only through setMode, which also updates the switch, the gallery fragment and
         * the visible views.
         */
        private set

    /** True while the gallery was entered by a person-initiated step away from Files. */
    var galleryFromFiles = false
        /**
         * Computed in setMode, written in onSaveInstanceState and restored in bindModes.
         */
        private set

    /**
     * Organize changed the tree. Refresh if the shown folder is the organized one (or
     * inside it); then the undo snackbar.
     */
    fun onOrganized(runId: String, result: OrganizeResult, path: String) {
        // A refresh is needed when the shown own folder lies in the organized subtree: organizing
        // photos refreshes photos and photos/2020 but not photosets, and an empty path, the drive
        // root, matches every own folder.
        val here = viewModel.location.value ?: DriveLocation()
        if (here.isOwn &&
            (here.path == path || here.path.startsWith("$path/") || path.isEmpty())
        ) {
            viewModel.refreshEntries()
        }
        // The count is passed twice, once to pick the plural form and once as the format argument.
        val msg = resources.getQuantityString(
            R.plurals.org_done, result.applied, result.applied,
        ).let {
            // Skipped items are added as a second sentence after a period.
            if (result.skipped > 0) {
                it + ". " +
                    resources.getQuantityString(
                        R.plurals.org_done_skipped, result.skipped, result.skipped,
                    )
            } else {
                it
            }
        }
        // Undo is offered only when something was applied; otherwise a plain snackbar reports the
        // result.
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
        // Shows progress text at once, then runs the rollback in a lifecycle coroutine and reports
        // its result.
        snack(getString(R.string.org_undoing))
        lifecycleScope.launch {
            try {
                val client = StrataRepository(applicationContext).organize()
                // The request runs on the IO dispatcher; the snackbar and the refresh after it run
                // back on the main thread of lifecycleScope.
                val snap = withContext(Dispatchers.IO) { undoOrganizeSnapshot(client, runId) }
                // A missing undone count counts as 0.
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
                // Falls back to the exception's class name when its message is null.
                snack(getString(R.string.org_failed, e.message ?: e.javaClass.simpleName), true)
            } finally {
                // Runs on success, on IOException, on cancellation and on any other exception, so
                // a caller waiting on onDone is released in each case.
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
        // appBar must already be set by bindPlatform at this point.
        galleryContainer = findViewById(R.id.galleryContainer)
        driveModeSwitch = appBar.findViewById(R.id.modeSwitch)
        // Choices made on the switch reach setMode as person-initiated.
        ModeSwitch.bind(driveModeSwitch, mode) { setMode(it) }
        // A fresh start reads the mode from the launching intent's action, component class name
        // and mode extra; after recreation the intent is ignored and the saved mode counts
        // instead.
        val intentMode = if (savedInstanceState == null) {
            AppEntry.modeOf(
                intent.action,
                intent.component?.className,
                intent.getStringExtra("com.jalnevia.strata.extra.MODE"),
            )
        } else {
            null
        }
        // AppEntry.startMode chooses between the intent's mode and the saved name; byPerson false
        // clears the detour flag, which the check below may set again.
        setMode(
            AppEntry.startMode(
                intentMode,
                savedInstanceState?.getString(KEY_MODE),
            ),
            byPerson = false,
        )
        // The saved flag is restored only if the chosen mode is still Gallery, because setMode has
        // just cleared it.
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
        // Worked through: going from Files to Gallery by hand sets the flag, since the old mode is
        // Files; a further non-Files step by hand keeps it; a step back to Files, or any switch
        // not made by the user, clears it.
        galleryFromFiles = if (next != AppMode.FILES && byPerson) {
            mode == AppMode.FILES || galleryFromFiles
        } else {
            false
        }
        mode = next
        // Keeps the switch in step when the mode changes from code, for example from an intent or
        // openDriveFolder.
        if (::driveModeSwitch.isInitialized) ModeSwitch.show(driveModeSwitch, next)
        (supportFragmentManager.findFragmentById(R.id.galleryContainer) as? GalleryHomeFragment)
            ?.let { next.let(it::showMode) }
        // applyMode does nothing until bindModes has found galleryContainer.
        applyMode()
    }

    /** Apply the live mode to visibility and back routing; enter the home once. */
    private fun applyMode() {
        // Observers can call this before bindModes has found the views it needs.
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
            // Back in Files mode the location is drawn again, since the title, up arrow, upload
            // button and crumbs may be out of date.
            viewModel.location.value?.let(::renderLocation)
            // The empty state shows only for an empty listing that is not loading while the user
            // is signed in.
            val hasEntries = !viewModel.entries.value.isNullOrEmpty()
            emptyState.visibility = if (
                hasEntries || viewModel.loading.value == true || !viewModel.isSignedIn()
            ) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        galleryContainer.visibility = if (gallery) View.VISIBLE else View.GONE
        // The gallery home is only created while signed in; the auth observer removes it on
        // sign-out.
        if (gallery && viewModel.isSignedIn()) ensureGalleryHome()
        updateBackCallback()
    }

    /** Adds the gallery home once, unless the state is already saved. */
    private fun ensureGalleryHome() {
        // A commit after onSaveInstanceState throws IllegalStateException, so the call is skipped
        // then; commitNow makes the fragment present before the next findFragmentById check.
        if (supportFragmentManager.isStateSaved) return
        if (supportFragmentManager.findFragmentById(R.id.galleryContainer) != null) return
        supportFragmentManager.beginTransaction()
            .replace(R.id.galleryContainer, GalleryHomeFragment(), "gallery_tabs")
            .commitNow()
    }

    /** Removes the gallery home, if any, unless the state is already saved. */
    private fun dropGalleryHome() {
        // Does nothing when the container is empty.
        val home = supportFragmentManager.findFragmentById(R.id.galleryContainer) ?: return
        if (!supportFragmentManager.isStateSaved) {
            // Left in place when the state is already saved.
            supportFragmentManager.beginTransaction().remove(home).commitNow()
        }
    }

    fun openStrataSettings() {
        startActivity(Intent(this, StrataSettingsActivity::class.java))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved by enum name; bindModes passes it to AppEntry.startMode on restore.
        outState.putString(KEY_MODE, mode.name)
        outState.putBoolean(KEY_GALLERY_FROM_FILES, galleryFromFiles)
    }

    /** Open a Drive folder by its path; clears the back stack and hides the vault sheet first. */
    fun openDriveFolder(path: String) {
        // Popping every entry inclusively closes all stacked overlays so that the folder can be
        // seen.
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack(
                null,
                androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE,
            )
        }
        // Also switches to Files mode, so the folder opens even when it was asked for from the
        // gallery.
        vaultSheet.state = BottomSheetBehavior.STATE_HIDDEN
        setMode(AppMode.FILES)
        viewModel.open(DriveLocation(path))
    }

    private fun bindEventBanner() {
        findViewById<View>(R.id.eventKeep).setOnClickListener {
            // Acts on whatever event the banner showed last; does nothing if there is none.
            bannerEvent?.let { resolveEvent(it, "keep") }
        }
        findViewById<View>(R.id.eventRestore).setOnClickListener {
            bannerEvent?.let { resolveEvent(it, "restore") }
        }
    }

    /** Recompute the banner from the known events. */
    internal fun renderEventBanner() {
        // bannerEvent is updated before the sign-in check, but its buttons are hidden along with
        // the banner while signed out.
        val shown = EventBanner.pick(knownEvents.values, handledEvents)
        bannerEvent = shown
        val banner = findViewById<View>(R.id.eventBanner)
        if (shown == null || !viewModel.isSignedIn()) {
            banner.visibility = View.GONE
            return
        }
        findViewById<TextView>(R.id.eventText).text = eventText(shown)
        banner.visibility = View.VISIBLE
    }

    private fun eventText(event: AccountEvent): String {
        // The Long count is clamped into 0..Int.MAX_VALUE for the plural APIs: -3 reads as 0 and
        // 5000000000 reads as 2147483647.
        val count = event.count.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        // A blank device name counts as unknown and picks the wording without a device.
        val device = event.deviceName?.takeIf(String::isNotBlank)
        // Any kind other than mass_delete is worded as a mass overwrite.
        var text = if (event.kind == "mass_delete") {
            device?.let { resources.getQuantityString(R.plurals.v14_event_mass_delete, count, count, it) }
                ?: resources.getQuantityString(R.plurals.v14_event_mass_delete_unknown, count, count)
        } else {
            device?.let { resources.getQuantityString(R.plurals.v14_event_mass_overwrite, count, count, it) }
                ?: resources.getQuantityString(R.plurals.v14_event_mass_overwrite_unknown, count, count)
        }
        // Sample names get their own line only when EventBanner returns some.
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
        // The note for the kind always comes last, on its own line.
        return listOfNotNull(text, getString(note)).joinToString("\n")
    }

    /**
     * The banner moves on before any network work, so the same event cannot be answered twice from
     * the screen.
     */
    private fun resolveEvent(event: AccountEvent, action: String) {
        // Hidden from the banner at once, before the answer is sent.
        handledEvents += event.eventId
        renderEventBanner()
        // The answer is sent through the suspend overload, which takes the action first and the
        // event second.
        lifecycleScope.launch { resolveEvent(action, event) }
    }

    private fun announceEvent(event: AccountEvent) {
        when (event.kind) {
            "restore_done" -> {
                // The path is used only when it is a JSON primitive; otherwise, or when it is
                // blank, the snackbar has no Open action.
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
                // The reason falls back from message to code and then to the event kind itself.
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
        // A change notice that arrives while a sync runs is dropped rather than queued.
        if (driveSync?.isActive == true) return
        driveSync = lifecycleScope.launch {
            val follower = DriveChangeFollower.current(applicationContext) ?: return@launch
            // Features are fetched fresh before each sync; IO and runtime failures abandon this
            // round, and the next onDriveChanged starts over.
            val plan = try {
                val capabilities = StrataRepository(applicationContext).serverFeatures()
                follower.sync(capabilities)
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                // A failed sync is dropped silently.
                return@launch
            } catch (error: RuntimeException) {
                return@launch
            }
            val location = viewModel.location.value ?: DriveLocation()
            // Only the own drive follows changes, and an empty plan leaves the screen as it is.
            if (!location.isOwn || plan.isEmpty) return@launch
            // plan.follow maps the open path to where it is now: null with moveRows means the
            // folder is gone and the root opens; a different path means it moved and that path
            // opens; the same path falls through to a refresh if the plan touches it.
            val destination = plan.follow(location.path)
            when {
                destination == null && plan.moveRows -> {
                    // The open folder is gone: go back to the drive root.
                    snack(getString(R.string.v14_drive_folder_gone))
                    viewModel.open(location.copy(path = ""))
                }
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
        // Anchored the same way as snack, but always LENGTH_LONG so there is time to press the
        // action.
        val bar = Snackbar.make(findViewById(R.id.root), text, Snackbar.LENGTH_LONG)
            .setAction(actionLabel) { action() }
        if (uploadFab.visibility == View.VISIBLE) bar.setAnchorView(uploadFab)
        bar.show()
    }

    private fun bindPlatform() {
        // appBar and collapsingHeader are looked up here, not in onCreate's view lookups, which is
        // why bindModes has to run after this.
        appBar = findViewById(R.id.appBar)
        collapsingHeader = findViewById(R.id.collapsingHeader)
        // driveCommands is the object the platform calls for uploads, menus, drops and key
        // actions.
        platform = DrivePlatform(this, driveCommands)

        platform.applyHeader(appBar, collapsingHeader)

        platform.applyGrid(recyclerView)
        // Positions outside the adapter's current list give null.
        platform.attachRows(recyclerView) { position ->
            adapter.currentList.getOrNull(position)
        }

        // Drops onto the root view end in driveCommands.acceptDrop.
        platform.enableDropTarget(findViewById(R.id.root))

        // Posture observers.
        platform.observePosture { posture -> postureState.value = posture }

        // The menu toggle shows the current header setting.
        toolbar.menu.findItem(R.id.menuLargeHeader)?.isChecked = platform.isLargeHeader()

        // Every sheet state change checks again whether back should be intercepted.
        vaultSheet.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) = updateBackCallback()
            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
        })

        updateBackCallback()
    }

    /**
     * Back stays with the app while the vault sheet is showing, a fragment is stacked, or a
     * signed-in Drive (without the sign-in screen) is inside a folder other than its own root.
     */
    private fun updateBackCallback() {
        // Listeners and observers can call this before onCreate has created the callback.
        if (!::backCallback.isInitialized) return
        val location = viewModel.location.value ?: DriveLocation()
        val frag = supportFragmentManager.findFragmentByTag("signin") != null
        // Inside means Files mode at a folder that is not the root, or any folder in a foreign
        // drive.
        val inside = mode == AppMode.FILES && (!location.isRoot || !location.isOwn)
        // For example, at the own root with nothing stacked and the sheet hidden the callback is
        // off and back goes to the system; in an own subfolder it is on and handleBack calls goUp.
        backCallback.isEnabled = vaultSheet.state != BottomSheetBehavior.STATE_HIDDEN ||
            supportFragmentManager.backStackEntryCount > 0 ||
            (!frag && viewModel.isSignedIn() && inside)
    }

    /** Upload, search and settings requests from outside the app; a handled intent is spent. */
    private fun handlePlatformIntent(intent: Intent?) {
        // Handles the upload, search and settings actions; an intent with any other action is left
        // untouched.
        if (intent == null) return
        when (intent.action) {
            "com.jalnevia.strata.action.UPLOAD" -> if (viewModel.isSignedIn()) {
                setMode(AppMode.FILES)
                driveCommands.commandUpload()
            }
            "com.jalnevia.strata.action.SEARCH" -> if (viewModel.isSignedIn()) {
                setMode(AppMode.FILES)
                driveCommands.commandSearch()
            }
            "com.jalnevia.strata.action.OPEN_SETTINGS" -> showServerSettings()
            else -> return
        }
        // Rewriting the action keeps the same intent from acting again on a later pass.
        intent.action = Intent.ACTION_MAIN
    }

    /** Drive is on screen: files mode, signed in, no overlay and the vault sheet hidden. */
    private val driveVisible: Boolean
        get() = mode == AppMode.FILES && viewModel.isSignedIn() &&
            overlay.visibility != View.VISIBLE && vaultSheet.state == BottomSheetBehavior.STATE_HIDDEN

    /** Drive's hotkeys get the key first; everything else goes to the default handling. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // DrivePlatform decides for each key and is told whether the drive is actually on screen.
        if (::platform.isInitialized && platform.onKeyDown(event, driveVisible)) return true
        return super.onKeyDown(keyCode, event)
    }

    /** The keyboard reference card. */
    override fun onProvideKeyboardShortcuts(
        data: MutableList<KeyboardShortcutGroup>,
        menu: Menu?,
        deviceId: Int,
    ) {
        super.onProvideKeyboardShortcuts(data, menu, deviceId)
        if (::platform.isInitialized && viewModel.isSignedIn()) {
            // Drive's shortcut groups are listed only while signed in.
            data += platform.keyboardShortcuts()
        }
    }

    fun isAvailableOffline(path: String): Boolean {
        // False when no DriveAccess is available.
        val access = DriveAccess.current(this) ?: return false
        return DriveFiles(access).isAvailableOffline(path)
    }

    fun makeAvailableOffline(path: String, name: String) {
        // Without DriveAccess the call does nothing and the progress bar is not shown.
        val access = DriveAccess.current(this) ?: return
        progress.visibility = View.VISIBLE
        // The copy is made by the suspend overload in a coroutine bound to the activity's
        // lifecycle.
        lifecycleScope.launch { makeAvailableOffline(access, path, name) }
    }

    fun removeOfflineCopy(path: String, name: String) {
        val access = DriveAccess.current(this) ?: return
        // Runs on the calling thread, and the removal is confirmed with the item's name.
        DriveFiles(access).removeOfflineCopy(path)
        snack(getString(R.string.offline_removed, name))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes first, so later reads of intent, such as the check in
        // handleAddAccountRequest, see the new one.
        setIntent(intent)
        handleRuneCallback(intent)
        handleBackupIntent(intent)
        handlePlatformIntent(intent)
        // An add-account request that arrives while signed in is handled now; while signed out,
        // afterSignIn picks it up.
        if (viewModel.isSignedIn()) handleAddAccountRequest()
        // An entry point opened while already running switches the mode here.
        AppEntry.modeOf(intent.action, intent.component?.className, intent.getStringExtra("com.jalnevia.strata.extra.MODE"))
            ?.let { setMode(it, false) }
    }

    override fun onResume() {
        super.onResume()
        // Applied again on every resume to pick up stored config changes and the current
        // notification permission.
        applyClientConfig()
        // Features the server gates follow live config, with no relaunch.
        refreshServerFeatures()
    }

    /**
     * Server-driven configuration: shows or hides the Backup menu entry and fills the notice
     * banner with the notices that are due.
     */
    private fun applyClientConfig() {
        val config = ClientConfigStore.current(applicationContext)
        // ClientPolicy decides from the stored config whether the Backup entry is offered.
        toolbar.menu.findItem(R.id.menuBackup)?.isVisible = ClientPolicy.surfaces(config).backup
        // Below API 33 posting notifications needs no runtime grant, so it counts as allowed.
        val canNotify = Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // A failure to read the notices leaves the banner as it is.
        val notices = runCatching {
            // canNotify goes into the filter so that which notices are taken can depend on whether
            // notifications can be posted.
            ClientConfigStore.forContext(this).takeNotices(config, filter = CriticalNoticeFilter(canNotify))
        }.getOrDefault(emptyList())
        // An empty list leaves the banner's visibility as it is; only the dismiss button hides it.
        if (notices.isNotEmpty()) {
            val banner = findViewById<TextView>(R.id.noticeText)
            // Notices are separated by blank lines, and ClientNoticeText turns each one into its
            // text.
            banner.text = notices.joinToString("\n\n", transform = ClientNoticeText)
            findViewById<View>(R.id.noticeBanner).visibility = View.VISIBLE
        }
    }

    /**
     * The backup entry points: an intent carrying a fix route, one opening Backup, and one
     * running a backup now.
     */
    private fun handleBackupIntent(intent: Intent) {
        // A fix route is spent once handled.
        intent.getStringExtra("com.jalnevia.strata.extra.FIX")?.let { fix ->
            intent.removeExtra("com.jalnevia.strata.extra.FIX")
            // An OPEN_BACKUP action that carries a fix is spent too, so the fix route takes the
            // place of a plain open.
            if (intent.action == "com.jalnevia.strata.action.OPEN_BACKUP") intent.action = Intent.ACTION_MAIN
            routeFix(fix)
            return
        }
        when (intent.action) {
            "com.jalnevia.strata.action.OPEN_BACKUP" -> {
                intent.action = Intent.ACTION_MAIN  // spent: not handled again
                openBackup()
            }
            // "Back up now": runs the backup and reports the outcome; with nothing set up it
            // opens Backup instead.
            "com.jalnevia.strata.action.BACKUP_NOW" -> {
                intent.action = Intent.ACTION_MAIN  // spent: not handled again
                lifecycleScope.launch {
                    // Outcomes and labels are both loaded on IO; the report is built and shown on
                    // the main thread.
                    val outcomes = withContext(Dispatchers.IO) { handleBackupIntentOutcomes() }
                    val labels = withContext(Dispatchers.IO) { BackupLabelsLoader(this@StrataActivity)() }
                    val report = RunOutcomes.report(outcomes, labels)
                    if (report.notSetUp) {
                        // Nothing set up yet: open Backup rather than report.
                        openBackup()
                    } else {
                        snack(report.text.resolve(this@StrataActivity))
                    }
                }
            }
        }
    }

    private fun routeFix(fix: String) {
        // A fix routed to sign-in goes straight to Backup when the user is already signed in;
        // every other route opens Backup with the fix.
        if (FixRouter.route(fix) == FixRoute.SignIn) {
            if (viewModel.isSignedIn()) openBackup() else {
                showSignIn()
                snack(getString(R.string.dash_fix_sign_in))
            }
        } else {
            openBackup(fix = fix)
        }
    }

    /** Opens the Backup surface, or hands the fix to the one already open. */
    fun openBackup(fix: String? = null) {
        // Refused with a snackbar while the server config leaves backup out.
        if (!ClientPolicy.surfaces(ClientConfigStore.current(applicationContext)).backup) {
            snack(getString(R.string.backup_paused_by_server))
            return
        }
        // An open Backup screen gets the fix instead of a second copy being pushed; with no fix
        // nothing changes.
        val existing = supportFragmentManager.findFragmentByTag("backup") as? BackupFragment
        if (existing != null) {
            fix?.let { existing.applyFix(it) }
            return
        }
        push(BackupFragment.newInstance(fix), "backup")
    }

    /**
     * The running afterSignIn job; a new one starts only once it is no longer active.
     */
    private var afterSignInJob: Job? = null

    /** The device this one was before, as hinted by the identity check or sign-in. */
    internal var hintedDeviceId: String? = null
    /**
     * Used by findRestoreOffer to pick a device by name when no preferred id is given.
     */
    private var hintedDeviceName: String? = null

    /** The identity dialog is offered at most once. */
    private var identityAsked = false

    /** The running identity check; [afterSignIn] waits for it before deciding anything. */
    private var identityStart: Job? = null
    /**
     * Lazy and built on the application context; shared by the identity dialog and
     * refreshRestoreHint.
     */
    internal val identityChecker by lazy { com.jalnevia.strata.identity.DeviceIdentityChecker(applicationContext) }

    /** Looks for a previous device in the background and prefills sign-in from it. */
    private fun startIdentityCheck() {
        // The hint is worked out on IO; only a PrefillSignIn result changes anything, and its null
        // fields keep the earlier values.
        identityStart =
            lifecycleScope.launch {
                val hint = withContext(Dispatchers.IO) { startIdentityCheckAction() }
                if (hint is com.jalnevia.strata.identity.HintAction.PrefillSignIn) {
                    hint.previousDeviceId?.let { hintedDeviceId = it }
                    hint.previousName?.let { hintedDeviceName = it }
                    viewModel.refreshSignInPrefill()
                }
            }
    }

    private fun afterSignIn() {
        // Repeated SignedIn states do not start a second run while one is active.
        if (afterSignInJob?.isActive == true) return
        afterSignInJob =
            lifecycleScope.launch {
                // Waits for the identity check so its hint is in place before the previous-device
                // lookup and the decision.
                identityStart?.join()
                // The session may have ended during the wait.
                if (!viewModel.isSignedIn()) return@launch

                // Remember the device this one was before, if there is one.
                withContext(Dispatchers.IO) {
                    // A non-null previous device id replaces the hint.
                    AfterSignInPreviousDevice(this@StrataActivity)()
                }?.let { hintedDeviceId = it }

                val decision =
                    withContext(Dispatchers.IO) {
                        AfterSignInDecision(this@StrataActivity)()
                    }

                // The add-account request is handled before any dialog or first-run screen.
                handleAddAccountRequest()

                // While the identity dialog is showing, first-run waits until it is done.
                if (decision != null && askIdentity(decision)) return@launch

                // Reached only when no identity dialog is shown; when it is shown, the dialog's
                // cancel path calls firstRun.
                refreshRestoreHint()
                firstRun()
            }
    }

    /**
     * Raise the identity dialog for a sign-in that needs the user's word. Returns
     * whether the dialog was shown; when false the caller goes on with first-run.
     */
    private fun askIdentity(decision: com.jalnevia.strata.identity.IdentityDecision): Boolean {
        // At most once per activity instance, and only when DeviceIdentity says this decision
        // needs the user's answer.
        if (identityAsked || !com.jalnevia.strata.identity.DeviceIdentity.asksUser(decision)) return false
        // No dialog on an activity that is going away.
        if (isFinishing) return false
        // Set before the dialog is shown, so this instance does not ask again even if show returns
        // false.
        identityAsked = true

        // The dialog's background work runs in lifecycleScope through IdentityAnswerHandler, which
        // gets the done callback.
        return com.jalnevia.strata.identity.NbIdentityDialog.show(
            activity = this,
            decision = decision,
            checker = identityChecker,
            onCancel = { firstRun() },
            runInBackground = { work, done ->
                lifecycleScope.launch { IdentityAnswerHandler(this@StrataActivity, done, work)() }
            },
        )
    }

    /**
     * After sign-in, decide what to do:
     * - backup already configured -> nothing
     * - a backup the server knows of to restore -> offer to restore it
     * - otherwise (or restore already offered) -> offer to set one up
     *
     * The restore is offered at most once.
     */
    internal fun firstRun() {
        val firstRunOffered =
            FirstRunPrefs.setupOffered(this) &&
                FirstRunPrefs.restoreOffered(this)
        // Both offers already made: there is nothing left to offer.
        if (firstRunOffered) return
        // Nothing to offer when this client's surfaces leave out backup.
        if (!com.jalnevia.strata.data.ClientPolicy
                .surfaces(com.jalnevia.strata.data.ClientConfigStore.current(applicationContext))
                .backup
        ) {
            return
        }
        // A run already in progress is not doubled; the flag is cleared in the finally block
        // below.
        if (firstRunRunning) return
        firstRunRunning = true

        lifecycleScope.launch {
            try {
                val configStore =
                    com.jalnevia.strata.backup
                        .BackupConfigStore(applicationContext)
                // A configured destination means backup is set up, so nothing is offered.
                val alreadyConfigured = withContext(Dispatchers.IO) { StoreHasDestinations(configStore)() }
                if (alreadyConfigured) return@launch

                // Offer a restore only once — decline it and first-run won't re-offer it.
                if (!FirstRunPrefs.restoreOffered(this@StrataActivity)) {
                    val mineId =
                        withContext(Dispatchers.IO) { StoredDeviceIdLookup(configStore)() }
                    // An unknown own device id is passed on as an empty string.
                    val offer = withContext(Dispatchers.IO) { RestoreOfferLookup(this@StrataActivity, mineId.orEmpty())() }
                    // Marked once the lookup returns, whether or not it found anything, so a
                    // lookup that finds no offer also uses up the single restore chance.
                    FirstRunPrefs.markRestoreOffered(this@StrataActivity)
                    if (offer != null) {
                        // With an offer, the sheet's host callbacks, onRestoreOfferStarted and
                        // onRestoreOfferDeclined, go on to offerSetup.
                        com.jalnevia.strata.ui.backup.RestoreOfferSheet
                            .show(supportFragmentManager, offer)
                        return@launch
                    }
                }
                // Reached when the restore was already offered or no offer was found.
                offerSetup()
            } finally {
                // Runs on every exit, including the early returns above.
                firstRunRunning = false
            }
        }
    }

    /**
     * The backup to offer a restore of, taken from the dashboard summary or, without
     * one, from the device list. Null when anything fails.
     */
    internal suspend fun findRestoreOffer(
        myDeviceId: String,
        preferredDeviceId: String?,
    ): RestoreOffer? =
        runCatching {
            // The dashboard summary is used first; a null summary falls back to the device list.
            val dashboard = StrataRepository(applicationContext).dashboard()
            val summary = dashboard.summary()
            if (summary != null) {
                // Without a preferred device, look one up by the hinted name.
                val offerId =
                    preferredDeviceId ?: RestoreOffers.deviceIdNamed(summary, hintedDeviceName)
                RestoreOffers.fromSummary(summary, myDeviceId, false, offerId)
            } else {
                val devices = dashboard.devices()
                val offerId =
                    preferredDeviceId ?: RestoreOffers.deviceIdNamed(
                        devices,
                        hintedDeviceName,
                    )
                RestoreOffers.fromDevices(devices, myDeviceId, false, offerId)
            }
        }.getOrNull()

    // Writes the restore hint off the main thread; failures are ignored.
    fun refreshRestoreHint() {
        // Runs on the IO dispatcher in lifecycleScope, so it is cancelled with the activity.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { identityChecker.writeRestoreHint() }
        }
    }

    private fun handleAddAccountRequest() {
        // Needs a signed-in session and the extra on the current intent.
        if (!viewModel.isSignedIn()) return
        if (!intent.getBooleanExtra(EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN, false)) return
        // The extra is removed before the start, so the account screen opens once; a failed start
        // is ignored.
        intent.removeExtra(EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN)
        runCatching { startActivity(Intent(this, StrataAccountActivity::class.java)) }
    }

    /**
     * Offer the first-run backup setup, at most a single time per install.
     */
    private fun offerSetup() {
        // Once per install, going by FirstRunPrefs.
        if (FirstRunPrefs.setupOffered(this)) return
        // Marked before the push, so it counts as offered even when push skips because the state
        // is saved.
        FirstRunPrefs.markSetupOffered(this)
        // A setup screen that is already stacked is not pushed again.
        if (supportFragmentManager.findFragmentByTag("backup_setup") == null) {
            push(BackupSetupFragment(), "backup_setup")
        }
    }

    /**
     * The restore screen is pushed first, and offerSetup may stack the setup screen above it.
     */
    override fun onRestoreOfferStarted(destinationId: String) {
        push(RestoreFragment.newInstance(destinationId), "restore")
        offerSetup()
    }

    /**
     * Declining the restore goes on to the setup offer.
     */
    override fun onRestoreOfferDeclined() {
        offerSetup()
    }

    fun openTrash() {
        // Only one trash screen is stacked at a time.
        if (supportFragmentManager.findFragmentByTag("trash") == null) {
            push(TrashFragment(), "trash")
        }
    }

    /**
     * Handle the rune-ID callback link: clear it from the intent and hand it to the view model.
     */
    private fun handleRuneCallback(intent: Intent) {
        // Only links with this scheme and the /rune-id path count; the data is cleared before
        // being handed on, so it is processed once.
        val uri = intent.data ?: return
        if (uri.scheme != "com.jalnevia.strata" || uri.path != "/rune-id") return
        intent.data = null
        viewModel.finishRuneId(uri)
    }

    private fun bindToolbar() {
        // The navigation icon goes up one folder; renderLocation removes the icon at the own root.
        toolbar.setNavigationOnClickListener { viewModel.goUp() }
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menuAccount -> AccountSheet().show(supportFragmentManager, "account")
                R.id.menuNewFolder -> promptNewFolder()
                R.id.menuRefresh -> viewModel.refreshEntries()
                R.id.menuShared -> push(SharedWithMeFragment(), "shared")
                R.id.menuLinks -> push(LinksFragment(), "links")
                R.id.menuTrash -> openTrash()
                R.id.menuBackup -> openBackup()
                R.id.menuPhotos -> openPhotos()
                R.id.menuStrataSettings -> openStrataSettings()
                // Organize starts at the folder that is open, the root when there is no location.
                R.id.menuOrganize -> openOrganize((viewModel.location.value ?: DriveLocation()).path)
                // Only one organize history screen is stacked at a time.
                R.id.menuOrganizeHistory -> if (supportFragmentManager.findFragmentByTag("organize_history") == null) {
                    push(OrganizeHistoryFragment(), "organize_history")
                }
                R.id.menuVault -> showVaultTools()
                R.id.menuSettings -> showServerSettings()
                R.id.menuSearch -> driveCommands.commandSearch()
                // The preference is toggled, the check mark then shows isLargeHeader as read back,
                // and the header is applied again.
                R.id.menuLargeHeader -> {
                    platform.setLargeHeaderPreference(!item.isChecked)
                    item.isChecked = platform.isLargeHeader()
                    platform.applyHeader(appBar, collapsingHeader)
                }
                else -> return@setOnMenuItemClickListener false
            }
            // Every id handled above is reported as consumed.
            true
        }
    }

    private fun bindVaultTools() {
        val passphrase = findViewById<TextInputEditText>(R.id.vaultPassphraseInput)
        val recipient = findViewById<TextInputEditText>(R.id.shareUserInput)
        val wrappedKey = findViewById<TextInputEditText>(R.id.wrappedShareKeyInput)
        findViewById<View>(R.id.bootstrapVaultButton).setOnClickListener {
            // An empty field is passed as an empty string.
            viewModel.bootstrapVault(passphrase.text?.toString().orEmpty())
        }
        findViewById<View>(R.id.publishButton).setOnClickListener {
            // Any file type can be picked for publishing.
            snapshotPicker.launch(arrayOf("*/*"))
        }
        findViewById<View>(R.id.inviteButton).setOnClickListener {
            // Both fields are sent as typed, empty ones as empty strings.
            viewModel.createInvite(recipient.text?.toString().orEmpty(), wrappedKey.text?.toString().orEmpty())
        }
    }

    private fun bindViewModel() {
        viewModel.auth.observe(this) { state ->
            when (state) {
                is AuthState.SignedIn -> {
                    // Sign-in removes the sign-in screen, starts the post-sign-in chain, refreshes
                    // the gated menus, wakes the event monitor and rebuilds the views for the
                    // mode.
                    hideSignIn()
                    afterSignIn()
                    refreshServerFeatures()
                    eventsMonitor.kick()
                    applyMode()
                }
                is AuthState.SignedOut, is AuthState.Busy -> {
                    // Busy is handled like signed out, so the sign-in screen stays up during a
                    // sign-in; the gallery home and the known events are dropped with the session.
                    showSignIn(); dropGalleryHome(); knownEvents = emptyMap(); renderEventBanner()
                    refreshServerFeatures()
                }
                else -> Unit
            }
            // Back handling changes with the sign-in state and with the sign-in fragment coming
            // and going.
            updateBackCallback()
        }
        // Every location change redraws the title, crumbs and buttons and checks the back handling
        // again.
        viewModel.location.observe(this) { where -> renderLocation(where); updateBackCallback() }
        viewModel.entries.observe(this) { list ->
            adapter.submitList(list)
            val location = viewModel.location.value ?: DriveLocation()
            // The empty state shows for an empty list only when not loading and in Files mode; its
            // text differs between own and shared drives.
            emptyState.visibility = if (list.isEmpty() && viewModel.loading.value != true && mode == AppMode.FILES) View.VISIBLE else View.GONE
            emptyState.findViewById<TextView>(R.id.emptyBody).setText(
                if (location.isOwn) R.string.drive_empty_body else R.string.drive_empty_shared
            )
        }
        // INVISIBLE rather than GONE keeps the layout from shifting as the progress bar toggles.
        viewModel.loading.observe(this) { busy ->
            progress.visibility = if (busy) View.VISIBLE else View.INVISIBLE
            if (!busy) swipeRefresh.isRefreshing = false
            if (busy) {
                emptyState.visibility = View.GONE
            } else {
                val list = viewModel.entries.value
                // Once loading ends the empty state is decided again from the entries already
                // held.
                emptyState.visibility = if (list.isNullOrEmpty() && mode == AppMode.FILES) View.VISIBLE else View.GONE
            }
        }
        viewModel.invites.observe(this) { invites ->
            invitesText.text = if (invites.isEmpty()) {
                getString(R.string.vault_invites_none)
            } else {
                // Each invite gets its own line after the prefix.
                getString(R.string.vault_invites_prefix) + "\n" +
                    invites.joinToString("\n") { invite -> InviteLabel(invite) }
            }
        }
        // An event is handled only when consume() returns it.
        viewModel.events.observe(this) { event -> event.consume()?.let(::handleEvent) }
    }

    private fun handleEvent(event: UiEvent) {
        // LinkCreated and SessionExpired need nothing from the activity; every other event becomes
        // a snackbar, a pushed preview, a dialog or the artifact text.
        when (event) {
            is UiEvent.Message -> snack(event.text, event.isError)

            is UiEvent.PreviewReady ->
                push(
                    PreviewFragment.newInstance(event.name, event.file, event.remotePath, event.owner),
                    "preview",
                )

            is UiEvent.VaultArtifact -> {
                // The artifact text stays on the vault sheet after the snackbar is gone.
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
        // A foreign drive is titled with the owner's display name, or with the owner id when there
        // is none.
        toolbar.title = if (where.isOwn) getString(R.string.drive_title)
        else getString(R.string.drive_shared_prefix, where.ownerDisplay ?: where.owner)
        // Also copied into the collapsing header once the platform exists.
        if (::platform.isInitialized) platform.setTitle(toolbar, collapsingHeader, toolbar.title)
        // The up arrow is hidden only at the own root, the same case in which updateBackCallback
        // leaves back to the system.
        toolbar.navigationIcon = if (where.isRoot && where.isOwn) null
        else ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        // Uploading needs the own drive, a session and Files mode.
        uploadFab.visibility = if (where.isOwn && viewModel.isSignedIn() && mode == AppMode.FILES)
            View.VISIBLE else View.GONE
        // New folder is offered only on our own Drive.
        toolbar.menu.findItem(R.id.menuNewFolder)?.isVisible = where.isOwn
        // Only on our own Drive, and only when organizing is available.
        toolbar.menu.findItem(R.id.menuOrganize)?.isVisible = where.isOwn && organizeAvailable

        // Crumbs are rebuilt from scratch each time: with segments a and b the row reads root › a
        // › b, b is the current chip, and tapping a opens ancestor(1).
        breadcrumbs.removeAllViews()
        val rootLabel = if (where.isOwn) getString(R.string.drive_root)
        else where.ownerDisplay ?: where.owner.orEmpty()
        addCrumb(rootLabel, where.isRoot) { viewModel.open(where.copy(path = "")) }
        where.segments.forEachIndexed { i, s ->
            val sep = TextView(this).apply {
                text = "›"
                setPadding(4, 0, 4, 0)
                setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
            }
            breadcrumbs.addView(sep)
            // i + 1 is the number of segments to keep, so tapping the first segment opens the path
            // ending at it.
            addCrumb(s, i == where.segments.lastIndex) {
                viewModel.open(where.ancestor(i + 1))
            }
        }
    }

    /**
     * The current crumb is highlighted and not clickable, and its listener checks current as well.
     */
    private fun addCrumb(label: String, current: Boolean, onClick: () -> Unit) {
        val chip = Chip(this).apply {
            text = label
            isCheckable = false
            isClickable = !current
            chipStrokeWidth = 0f
            if (current) setChipBackgroundColorResource(R.color.md_primary_container)
            setOnClickListener { if (!current) onClick() }
        }
        breadcrumbs.addView(chip)
    }

    // ── Overlay fragments ─────────────

    private fun push(fragment: Fragment, tag: String) {
        // A push after the state is saved is dropped without a message.
        if (supportFragmentManager.isStateSaved) return
        // Each push adds to the overlay and gets its own back stack entry named by its tag, so
        // back pops overlays one at a time.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out,
            )
            .add(R.id.overlay, fragment, tag)
            .addToBackStack(tag)
            .commit()
        // Shown right away, because the commit runs later and the back stack listener's
        // syncOverlay fires only then.
        overlay.visibility = View.VISIBLE
    }

    private fun showSignIn() {
        // Uploading is hidden while the sign-in screen is up.
        uploadFab.visibility = View.GONE
        if (supportFragmentManager.findFragmentByTag("signin") == null &&
            !supportFragmentManager.isStateSaved
        ) {
            // A fresh sign-in replaces everything instead of stacking copies.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // commitNow makes the sign-in fragment findable by tag at once, which the checks in
            // updateBackCallback and handleBack rely on.
            supportFragmentManager.beginTransaction()
                .replace(R.id.overlay, SignInFragment(), "signin")
                .commitNow()
            // The vault sheet is hidden and the overlay shown along with the sign-in screen.
            vaultSheet.state = BottomSheetBehavior.STATE_HIDDEN
            overlay.visibility = View.VISIBLE
        }
    }

    private fun hideSignIn() {
        supportFragmentManager.findFragmentByTag("signin")?.let {
            if (!supportFragmentManager.isStateSaved) {
                // A sign-in fragment present while the state is saved stays until a later call.
                supportFragmentManager.beginTransaction().remove(it).commitNow()
            }
        }
        // The overlay follows whatever is left after the removal.
        syncOverlay()
        // The location is drawn again so the upload button and title come back after sign-in.
        viewModel.location.value?.let(::renderLocation)
    }

    /** After any pop/remove, re-derive whether the overlay should be visible. */
    private fun syncOverlay() {
        // Counts added fragments in the overlay container rather than back stack entries, because
        // the viewer is placed there without a back stack entry.
        val hasFragment = supportFragmentManager.fragments.any {
            it.id == R.id.overlay && it.isAdded
        }
        overlay.visibility = if (hasFragment) View.VISIBLE else View.GONE
    }

    private fun handleBack() {
        // Priority: close the sheet, pop an overlay, send the task back while on the sign-in
        // screen, finish from Gallery, then go up a folder; back finishes the activity only when
        // goUp returns false.
        when {
            vaultSheet.state != BottomSheetBehavior.STATE_HIDDEN ->
                vaultSheet.state = BottomSheetBehavior.STATE_HIDDEN
            supportFragmentManager.backStackEntryCount > 0 ->
                supportFragmentManager.popBackStack()
            supportFragmentManager.findFragmentByTag("signin") != null ->
                moveTaskToBack(true)
            mode == AppMode.GALLERY -> finish()
            viewModel.goUp() -> Unit
            else -> finish()
        }
    }

    internal fun openItem(item: FileItem) {
        // Folders open in place, media that DriveMedia opens go to the viewer, and anything else
        // shows the actions sheet.
        when {
            item.is_dir -> viewModel.openFolder(item)
            DriveMedia.opens(item.name, false) -> openInViewer(item)
            else -> showItemActions(item)
        }
    }

    // ── Viewer ──────────────────

    override val viewerItems: LiveData<List<ViewerItem>> get() = driveViewerItems

    private fun openInViewer(item: FileItem) {
        // Skipped once the state is saved, like push.
        if (supportFragmentManager.isStateSaved) return
        val where = viewModel.location.value ?: DriveLocation()
        // Pages are built from all current entries so the viewer can move between siblings; if the
        // tapped item is not among them nothing opens.
        val siblings = viewModel.entries.value.orEmpty()
            .map { DriveEntry(it.name, it.is_dir, it.size, it.updated) }
        val pages = DriveMedia.pages(where.path, where.owner, siblings)
        val start = pages.firstOrNull { it.name == item.name } ?: return
        driveViewerItems.value = pages
        // A replace with no back stack entry takes over the overlay container; onViewerClosed
        // checks the overlay again afterwards.
        supportFragmentManager.beginTransaction()
            .replace(R.id.overlay, ViewerFragment.of(start.key), "viewer")
            .commit()
        overlay.visibility = View.VISIBLE
    }

    override fun showDetails(item: ViewerItem) {
        // Only drive items have details; other items are ignored.
        val drive = item as? ViewerItem.Drive ?: return
        // The lines are the modification time when known, the size, and the path with a leading
        // slash.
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

    override fun onViewerClosed(key: String?) {
        // Posted, so the check runs after the viewer's removal has taken effect.
        overlay.post { syncOverlay() }
    }

    internal fun showItemActions(item: FileItem) {
        // Own and shared locations get different sheet modes; the path is the item's child path
        // under the current location.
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
        // Without a usable name the last path segment is used, so docs/report.pdf shows as
        // report.pdf.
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
        // Trash items have no owner and their path comes from StrataRepository.trashPath.
        FileActionsSheet.newInstance(
            name = item.name,
            path = StrataRepository.trashPath(item.name),
            owner = null,
            isDir = item.is_dir,
            subtitle = FileIcons.subtitle(item),
            mode = FileActionsSheet.Mode.TRASH,
        ).show(supportFragmentManager, "actions")
    }

    // --- commands -------------------------------------------------------

    fun openEntry(path: String, owner: String?, isDir: Boolean) {
        // Files are ignored; only folders are opened.
        if (!isDir) return
        val location = viewModel.location.value ?: DriveLocation()
        // A non-null owner other than the current one clears the back stack and opens a new
        // location for that owner; otherwise the path opens within the current location.
        if (owner != null && location.owner != owner) {
            // Switching to another owner's files starts from a fresh back stack.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            viewModel.open(DriveLocation(path, owner, owner))
        } else {
            viewModel.open(location.copy(path = path))
        }
    }

    fun requestPreview(path: String, owner: String?) {
        viewModel.preview(path, owner)
    }

    fun requestDownload(path: String, owner: String?) {
        // Only where DownloadSink needs the legacy write permission and it is not granted: the
        // request is saved and the permission asked for, and storagePermission finishes it; a
        // second request before the answer replaces the first.
        if (DownloadSink.needsLegacyStoragePermission() &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            pendingDownload = path to owner
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        viewModel.download(path, owner)
    }

    fun showShareSheet(path: String, isFolder: Boolean) {
        ShareSheet.newInstance(path, isFolder).show(supportFragmentManager, "share")
    }

    fun trashEntry(name: String, path: String) {
        // The name goes along for the view model's messages.
        viewModel.trash(path, name)
    }

    fun confirmDelete(name: String, path: String, fromTrash: Boolean) {
        // Nothing is deleted unless the user confirms.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_confirm_title)
            .setMessage(getString(R.string.delete_confirm_body, name))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_delete_forever) { _, _ ->
                viewModel.deleteForever(path, name, fromTrash)
            }
            .show()
    }

    /**
     * Starts with the current name; the new name goes to the view model as typed.
     */
    fun promptRename(name: String, path: String) {
        textPrompt(
            title = getString(R.string.action_rename),
            hint = getString(R.string.rename_hint),
            initial = name,
            positive = getString(R.string.action_save),
        ) { viewModel.rename(path, it) }
    }

    private fun promptNewFolder() {
        textPrompt(
            title = getString(R.string.drive_new_folder),
            hint = getString(R.string.drive_new_folder_hint),
            initial = "",
            positive = getString(R.string.action_create),
        ) { viewModel.createFolder(it) }
    }

    private fun textPrompt(
        title: String,
        hint: String,
        initial: String,
        positive: String,
        onValue: (String) -> Unit,
    ) {
        val view = layoutInflater.inflate(R.layout.dialog_text_input, null)
        val layout = view.findViewById<TextInputLayout>(R.id.inputLayout)
        val field = view.findViewById<TextInputEditText>(R.id.input)
        layout.hint = hint
        // With the selection set next, a.txt selects a, notes with no dot is selected whole, and
        // an empty name selects nothing.
        field.setText(initial)
        // Pre-select the stem so renaming "a.txt" doesn't type over the dot.
        field.setSelection(0, initial.substringBeforeLast('.', initial).length)

        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(positive) { _, _ -> onValue(field.text?.toString().orEmpty()) }
            .show()
        // Focus is asked for after show, so the field has focus as the dialog opens.
        field.requestFocus()
    }

    fun showVaultTools() {
        // Invites are loaded again each time the sheet opens.
        viewModel.loadInvites()
        vaultSheet.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun showServerSettings(onSaved: (() -> Unit)? = null) {
        val settings = viewModel.settings
        val view = layoutInflater.inflate(R.layout.dialog_server_settings, null)
        val layout = view.findViewById<TextInputLayout>(R.id.serverUrlLayout)
        val field = view.findViewById<TextInputEditText>(R.id.serverUrlInput)
        val updateChecks = view.findViewById<MaterialSwitch>(R.id.updatesSwitch)
        val autoInstall = view.findViewById<MaterialSwitch>(R.id.autoUpdatesSwitch)

        field.setText(settings.serverUrl)
        updateChecks.isChecked = settings.updateChecksEnabled
        autoInstall.isChecked = settings.autoInstallUpdates

        // Save gets a null listener here and a new one once the dialog shows, so an invalid URL
        // keeps the dialog open; the default handler would dismiss it.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings_title)
            .setView(view)
            .setNeutralButton(R.string.settings_reset, null)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_save, null) // overridden below to validate
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // Reset only fills the field; nothing is stored until Save.
                field.setText("https://strata.example/api")
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A null result means the input was rejected, and the error stays on the field.
                val url = AppSettings.normalizeServerUrl(field.text?.toString())
                if (url == null) {
                    layout.error = getString(R.string.settings_invalid_url)
                    return@setOnClickListener
                }
                // Worked out before the new value is written.
                val changed = url != settings.serverUrl
                settings.serverUrl = url
                settings.updateChecksEnabled = updateChecks.isChecked
                settings.autoInstallUpdates = autoInstall.isChecked
                dialog.dismiss()
                // onSaved runs after the settings are stored.
                onSaved?.invoke()
                // A session signed in against the old server is dropped.
                if (changed && viewModel.isSignedIn()) {
                    snack("Server changed; sign in again to use it")
                    viewModel.signOut()
                }
            }
        }
        dialog.show()
    }

    private fun showKeyMissing() {
        // Not shown over the sign-in screen.
        if (supportFragmentManager.findFragmentByTag("signin") != null) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.account_key_missing)
            .setMessage(R.string.sign_in_key_missing)
            .setNegativeButton(R.string.action_later, null)
            .setPositiveButton(R.string.action_sign_in_again) { _, _ ->
                viewModel.signOut()
            }
            .show()
    }

    // --- updates ----------------------------------------------------------

    private fun showUpdatePrompt(decision: UpdateDecision) {
        // Builds installed by a known store are sent back to that store.
        val store = ApkInstaller.installerOf(this)?.takeIf { it in UpdatePolicy.STORE_INSTALLERS }
        // An in-app install needs a checksum and a known, non-zero size.
        val selfInstallable = store == null && decision.sha256 != null &&
            (decision.sizeBytes ?: 0L) > 0L

        // The body holds the main text, then the size when it is positive, the notes and the
        // required notice, each after a blank line.
        val message = buildString {
            append(getString(
                if (selfInstallable) R.string.update_body_install else R.string.update_body,
                "1.7.0",
            ))
            decision.sizeBytes?.takeIf { it > 0L }?.let {
                append("\n\n").append(Format.size(it))
            }
            decision.notes?.let { append("\n\n").append(it) }
            if (decision.required) append("\n\n").append(getString(R.string.update_required))
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.update_title, decision.version))
            .setMessage(message)
            .setNegativeButton(R.string.action_later) { _, _ ->
                viewModel.settings.snoozeUpdate(decision)
            }
            .setPositiveButton(
                when {
                    // The button label follows the same choice as the click: install in-app, open
                    // the store, or download.
                    selfInstallable -> R.string.update_install
                    store != null -> R.string.update_open_store
                    else -> R.string.update_download
                },
            ) { _, _ ->
                if (selfInstallable) {
                    // The install goes through UpdateScheduler, and a snackbar reports that the
                    // download started.
                    UpdateScheduler.installNow(applicationContext)
                    snack(getString(R.string.update_downloading, decision.version))
                } else {
                    // Store builds open the store page when one is given.
                    val url = if (store != null) decision.storeUrl ?: decision.downloadUrl
                    else decision.downloadUrl
                    // Any failure to start the view intent ends in an error snackbar.
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }.onFailure { snack("No browser to open $url", isError = true) }
                }
            }
            // A required update can't be cancelled with back or an outside tap.
            .setCancelable(!decision.required)
            .show()
    }

    // --- small helpers --------------------------------------------------

    fun copyToClipboard(text: String, silent: Boolean = false) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is shown by the system, not used by this code.
        cm.setPrimaryClip(ClipData.newPlainText("Strata link", text))
        // Android 13+ shows its own confirmation overlay for every clip write.
        if (!silent && Build.VERSION.SDK_INT < 33) {
            snack(getString(R.string.copied))
        }
    }

    fun snack(text: String, isError: Boolean = false) {
        // Errors stay on screen longer than other messages.
        val bar = Snackbar.make(
            findViewById(R.id.root),
            text,
            if (isError) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT,
        )
        // Anchored above the upload button while it shows, so the snackbar does not cover it.
        if (uploadFab.visibility == View.VISIBLE) bar.anchorView = uploadFab
        bar.show()
    }

    // --- ViewerHost -----------------------------------------------------

    override suspend fun thumb(item: ViewerItem): Bitmap? = null

    /**
     * No thumbnails are given to the viewer; both thumbnail methods return null.
     */
    override fun cachedThumb(item: ViewerItem): Bitmap? = null

}
