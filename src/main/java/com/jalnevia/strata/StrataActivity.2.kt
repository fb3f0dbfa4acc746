package com.jalnevia.strata

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalnevia.strata.backup.BackupScheduler
import com.jalnevia.strata.data.ServerFeatures
import com.jalnevia.strata.data.ServerFeaturesCache
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.ui.backup.RestoreOfferSheet
import com.jalnevia.strata.ui.events.AccountEventsMonitor
import com.jalnevia.strata.ui.organize.OrganizeFragment
import com.jalnevia.strata.ui.viewer.ViewerHost
import com.jalnevia.strata.update.UpdateScheduler
import com.jalnevia.strata.work.ClientConfigScheduler
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class StrataActivity : AppCompatActivity(), RestoreOfferSheet.Host, ViewerHost {

    companion object

    private lateinit var adapter: FileAdapter
    private lateinit var toolbar: MaterialToolbar
    private lateinit var breadcrumbs: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var emptyState: View
    lateinit var progress: LinearProgressIndicator
    private lateinit var uploadFab: ExtendedFloatingActionButton
    private lateinit var overlay: View
    private lateinit var artifactText: TextView
    private lateinit var invitesText: TextView
    private lateinit var vaultSheet: BottomSheetBehavior<View>
    private lateinit var backCallback: OnBackPressedCallback
    private val eventsMonitor: AccountEventsMonitor by lazy { AccountEventsMonitor(this) }
    private val driveCommands = DriveCommands(this)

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
        vaultSheet = BottomSheetBehavior.from(findViewById<View>(R.id.vaultSheet)).apply {
            state = BottomSheetBehavior.STATE_HIDDEN
        }

        // A tap always leaves selection mode first. Only archive files go to the archive command;
        // an archive-kind directory opens like any other entry.
        adapter = FileAdapter(
            onClick = { selected ->
                selectionActive = false
                reselect()
                if (selected.mediaKind == MediaKind.ARCHIVE && !selected.isDirectory) commandOpenArchive(selected)
                else viewModel.open(selected)
            },
            onLongClick = {
                selectionActive = true
                reselect()
                true
            },
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        swipeRefresh.setOnRefreshListener { viewModel.refreshEntries() }
        uploadFab.setOnClickListener { driveCommands.commandUpload() }
        /* Scrolling down shrinks the upload button to its icon; scrolling up extends it again. */
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    // The 8-pixel dead zone keeps small scroll jitter from toggling the button
                    // back and forth.
                    if (dy > 8) uploadFab.shrink() else if (dy < -8) uploadFab.extend()
                }
            },
        )

        bindToolbar()
        bindVaultTools()
        bindViewModel()

        // Registered before backCallback is assigned; no back stack change can happen in between,
        // so the callback is set before this listener first runs.
        supportFragmentManager.addOnBackStackChangedListener {
            syncOverlay()
            updateBackCallback()
        }
        backCallback = onBackPressedDispatcher.addCallback(this) { handleBack() }

        bindPlatform()

        bindModes(savedInstanceState)
        handleRuneCallback(intent)

        /* Background scheduling is best-effort; failures are ignored. */
        runCatching { ClientConfigScheduler.schedule(applicationContext) }
        runCatching { UpdateScheduler.schedule(applicationContext) }
        /* Apply the client config once the immediate refresh has finished. */
        runCatching {
            // Runs on each emission that holds a finished run, so applyClientConfig can be called
            // more than once, including after the activity is re-created.
            androidx.work.WorkManager.getInstance(applicationContext)
                .getWorkInfosForUniqueWorkLiveData("strata-client-config-now")
                .observe(this) { infos ->
                    if (infos.any { it.state.isFinished }) applyClientConfig()
                }
        }
        /* Dismiss the server-mode notice. */
        findViewById<View>(R.id.noticeDismiss).setOnClickListener {
            findViewById<View>(R.id.noticeBanner).visibility = View.GONE
        }

        startIdentityCheck()
        runCatching { BackupScheduler.apply(applicationContext) }
        handleBackupIntent(intent)

        handlePlatformIntent(intent)

        askForNotificationsOnce()
        bindEventBanner()
        eventsMonitor.bind(this)
    }

    /* ---- feature-dependent menu items ---- */

    private fun refreshServerFeatures() {
        // The toolbar menu may not be inflated yet; without this the item lookups below would all
        // come back null.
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
        // Null features, from signing out or an empty cache, hide every feature item.
        toolbar.menu.findItem(R.id.menuPhotos)?.isVisible = features?.timeline == true
        organizeAvailable = features?.organize == true
        // An unknown location (null) counts as the user's own, so organize is shown until a
        // location says otherwise.
        val foreign = viewModel.location.value?.isOwn == false
        toolbar.menu.findItem(R.id.menuOrganize)?.isVisible = organizeAvailable && !foreign
        // History stays visible in foreign locations; only the organize entry is hidden there.
        toolbar.menu.findItem(R.id.menuOrganizeHistory)?.isVisible = organizeAvailable
    }

    private var organizeAvailable = false

    /* Gate for every organize entry point: the server capability and a signed-in session. */
    fun canOrganize(): Boolean = organizeAvailable && viewModel.isSignedIn()

    /**
     * Checks the same gate as every other organize entry point, so a stale menu item cannot open
     * it after sign-out.
     */
    fun openOrganize(path: String) {
        if (!canOrganize()) {
            snack(getString(R.string.org_unavailable), true)
            return
        }
        // Hides the vault sheet so it does not stay open over the organize screen.
        vaultSheet.state = BottomSheetBehavior.STATE_HIDDEN
        // Avoids stacking a second organize screen when one is already on the back stack.
        if (supportFragmentManager.findFragmentByTag("organize") == null) {
            push(OrganizeFragment.newInstance(path), "organize")
        }
    }
}
