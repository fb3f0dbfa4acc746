package com.jalnevia.strata

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.platform.AppEntry
import com.jalnevia.strata.platform.AppMode
import com.jalnevia.strata.platform.DrivePlatform
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.provider.DriveFiles
import com.jalnevia.strata.ui.backup.BackupFragment
import com.jalnevia.strata.ui.backup.FixRoute
import com.jalnevia.strata.ui.backup.FixRouter
import com.jalnevia.strata.ui.backup.RestoreOfferSheet
import com.jalnevia.strata.ui.backup.RunOutcomes
import com.jalnevia.strata.ui.viewer.ViewerHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StrataActivity : AppCompatActivity(), RestoreOfferSheet.Host, ViewerHost {

    companion object

    private var mode: AppMode? = null
    private lateinit var toolbar: MaterialToolbar
    internal lateinit var progress: LinearProgressIndicator
    private lateinit var overlay: View
    private lateinit var vaultSheet: BottomSheetBehavior<View>

    private lateinit var backCallback: OnBackPressedCallback

    /** Commands sent to the Drive screen. */
    private val driveCommands = object {
        fun commandUpload() {}
        fun commandSearch() {}
    }

    /**
     * Back stays with the app while the vault sheet is showing, a fragment is stacked, or a
     * signed-in Drive (without the sign-in screen) is inside a folder other than its own root.
     */
    private fun updateBackCallback() {
        // The callback is created later than some callers, so calls made before then do nothing.
        if (!::backCallback.isInitialized) return
        val location = viewModel.location.value ?: DriveLocation()
        val frag = supportFragmentManager.findFragmentByTag("signin") != null
        // A root that is not the account's own root still counts as inside a folder, so Back
        // leaves it before leaving the app.
        val inside = mode == AppMode.FILES && (!location.isRoot || !location.isOwn)
        // All three checks are re-read on each call, so this must run again after any of them
        // changes.
        backCallback.isEnabled = vaultSheet.state != BottomSheetBehavior.STATE_HIDDEN ||
            supportFragmentManager.backStackEntryCount > 0 ||
            (!frag && viewModel.isSignedIn() && inside)
    }

    /** Upload, search and settings requests from outside the app; a handled intent is spent. */
    private fun handlePlatformIntent(intent: Intent?) {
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
        // Upload and search requests that arrive signed out reach this line too, so they are
        // dropped rather than kept for later; unknown actions return above and keep their action.
        intent.action = Intent.ACTION_MAIN
    }

    /** The hardware-input layer Drive consults first for keys and shortcuts. */
    private lateinit var platform: DrivePlatform

    /** Drive is on screen: files mode, signed in, no overlay and the vault sheet hidden. */
    private val driveVisible: Boolean
        get() = mode == AppMode.FILES && viewModel.isSignedIn() &&
            overlay.visibility != View.VISIBLE && vaultSheet.state == BottomSheetBehavior.STATE_HIDDEN

    /** Drive's hotkeys get the key first; everything else goes to the default handling. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Drive gets the key whenever the platform layer exists, and is told whether it is on
        // screen so it can decline.
        if (::platform.isInitialized && platform.onKeyDown(event, driveVisible)) return true
        return super.onKeyDown(keyCode, event)
    }

    /** The keyboard reference card. */
    override fun onProvideKeyboardShortcuts(
        data: MutableList<KeyboardShortcutGroup>,
        menu: Menu?,
        deviceId: Int,
    ) {
        // The default groups are added first; Drive's shortcuts are appended after them.
        super.onProvideKeyboardShortcuts(data, menu, deviceId)
        if (::platform.isInitialized && viewModel.isSignedIn()) {
            data += platform.keyboardShortcuts()
        }
    }

    fun isAvailableOffline(path: String): Boolean {
        // Without current Drive access, nothing counts as available offline.
        val access = DriveAccess.current(this) ?: return false
        return DriveFiles(access).isAvailableOffline(path)
    }

    fun makeAvailableOffline(path: String, name: String) {
        val access = DriveAccess.current(this) ?: return
        progress.visibility = View.VISIBLE
        lifecycleScope.launch { copyForOffline(access, this@StrataActivity, path, name) }
    }

    fun removeOfflineCopy(path: String, name: String) {
        val access = DriveAccess.current(this) ?: return
        DriveFiles(access).removeOfflineCopy(path)
        snack(getString(R.string.offline_removed, name))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the handlers below mark it spent, so the same request
        // is not repeated later.
        setIntent(intent)
        handleRuneCallback(intent)
        handleBackupIntent(intent)
        handlePlatformIntent(intent)
        // An add-account request is only acted on while signed in.
        if (viewModel.isSignedIn()) handleAddAccountRequest()
        // An entry point opened while already running switches the mode here.
        AppEntry.modeOf(intent.action, intent.component?.className, intent.getStringExtra("com.jalnevia.strata.extra.MODE"))
            ?.let { setMode(it, false) }
    }

    override fun onResume() {
        super.onResume()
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
        toolbar.menu.findItem(R.id.menuBackup)?.isVisible = ClientPolicy.surfaces(config).backup
        // Before API 33 there is no runtime notification permission, so posting counts as allowed.
        val canNotify = Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // A failure to read the notices leaves the banner as it is.
        val notices = runCatching {
            ClientConfigStore.forContext(this).takeNotices(config) { dueNotice(it, canNotify) }
        }.getOrDefault(emptyList())
        // An empty list never hides a banner that is already showing.
        if (notices.isNotEmpty()) {
            val banner = findViewById<TextView>(R.id.noticeText)
            banner.text = notices.joinToString("\n\n") { noticeLine(it) }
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
            // The fix is handled in place of OPEN_BACKUP, so the action is spent as well.
            if (intent.action == "com.jalnevia.strata.action.OPEN_BACKUP") intent.action = Intent.ACTION_MAIN
            routeFix(fix)
            // A fix takes precedence: this delivery starts no backup run and opens nothing else.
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
                    // Outcomes and labels are read one after the other off the main thread; the
                    // report and any UI change run back on the main thread.
                    val outcomes = withContext(Dispatchers.IO) { backupOutcomes(this@StrataActivity) }
                    val labels = withContext(Dispatchers.IO) { backupLabels(this@StrataActivity) }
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
        // A sign-in route while already signed in opens Backup without passing the fix on.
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
        // The server gate is checked here as well as on the menu entry, because the intents and
        // fixes above also reach this method.
        if (!ClientPolicy.surfaces(ClientConfigStore.current(applicationContext)).backup) {
            snack(getString(R.string.backup_paused_by_server))
            return
        }
        // Reusing the open Backup screen keeps a second copy from being stacked on the back stack.
        val existing = supportFragmentManager.findFragmentByTag("backup") as? BackupFragment
        if (existing != null) {
            fix?.let { existing.applyFix(it) }
            return
        }
        push(BackupFragment.newInstance(fix), "backup")
    }

}
