package com.jalnevia.strata

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.jalnevia.strata.account.StrataAccountActivity
import com.jalnevia.strata.data.AccountEvent
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.platform.DrivePlatform
import com.jalnevia.strata.ui.AuthState
import com.jalnevia.strata.ui.backup.BackupSetupFragment
import com.jalnevia.strata.ui.backup.FirstRunPrefs
import com.jalnevia.strata.ui.backup.RestoreFragment
import com.jalnevia.strata.ui.backup.RestoreOfferSheet
import com.jalnevia.strata.ui.organize.OrganizeHistoryFragment
import com.jalnevia.strata.ui.screens.LinksFragment
import com.jalnevia.strata.ui.screens.SharedWithMeFragment
import com.jalnevia.strata.ui.screens.TrashFragment
import com.jalnevia.strata.ui.sheets.AccountSheet
import com.jalnevia.strata.ui.viewer.ViewerHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StrataActivity : AppCompatActivity(), RestoreOfferSheet.Host, ViewerHost {

    private lateinit var emptyState: View
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var adapter: FileAdapter

    private lateinit var toolbar: MaterialToolbar
    private lateinit var appBar: AppBarLayout
    private lateinit var collapsingHeader: CollapsingToolbarLayout

    private lateinit var platform: DrivePlatform

    private lateinit var invitesText: TextView
    internal lateinit var progress: LinearProgressIndicator

    /**
     * The last-known events per account; cleared when the user is signed out.
     */
    internal var knownEvents: Map<String, AccountEvent> = emptyMap()
    private val driveCommands by lazy { DriveCommands(this, viewModel, supportFragmentManager) }

    /**
     * Registered in a property initializer, so it happens during construction, before the activity
     * starts.
     */
    private val snapshotPicker: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> viewModel.publishUris(uris) }

    // Writes the restore hint off the main thread; failures are ignored.
    fun refreshRestoreHint() {
        // Tied to lifecycleScope, so the write is cancelled if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { identityChecker.writeRestoreHint() }
        }
    }

    private fun handleAddAccountRequest() {
        if (!viewModel.isSignedIn()) return
        if (!intent.getBooleanExtra(EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN, false)) return
        // The activity keeps its intent across recreation, so the extra is removed to open the
        // account screen only once per request.
        intent.removeExtra(EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN)
        // A failed launch is ignored rather than crashing the drive screen.
        runCatching { startActivity(Intent(this, StrataAccountActivity::class.java)) }
    }

    /**
     * Offer the first-run backup setup, at most a single time per install.
     */
    private fun offerSetup() {
        if (FirstRunPrefs.setupOffered(this)) return
        // Marked before pushing, so a second call (start and then decline, or a recreated
        // activity) never offers setup again, even when the fragment is already showing.
        FirstRunPrefs.markSetupOffered(this)
        if (supportFragmentManager.findFragmentByTag("backup_setup") == null) {
            push(BackupSetupFragment(), "backup_setup")
        }
    }

    override fun onRestoreOfferStarted(destinationId: String) {
        push(RestoreFragment.newInstance(destinationId), "restore")
        offerSetup()
    }

    override fun onRestoreOfferDeclined() {
        offerSetup()
    }

    fun openTrash() {
        if (supportFragmentManager.findFragmentByTag("trash") == null) {
            push(TrashFragment(), "trash")
        }
    }

    /**
     * Handle the rune-ID callback link: clear it from the intent and hand it to the view model.
     */
    private fun handleRuneCallback(intent: Intent) {
        val uri = intent.data ?: return
        // Any other link is left on the intent untouched.
        if (uri.scheme != "com.jalnevia.strata" || uri.path != "/rune-id") return
        // Cleared so that re-handling this intent later does not finish the same rune-ID callback
        // twice.
        intent.data = null
        viewModel.finishRuneId(uri)
    }

    private fun bindToolbar() {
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
                // Falls back to a default location when none has been set yet.
                R.id.menuOrganize -> openOrganize((viewModel.location.value ?: DriveLocation()).path)
                // The tag check keeps repeated taps from stacking copies of the history screen.
                R.id.menuOrganizeHistory -> if (supportFragmentManager.findFragmentByTag("organize_history") == null) {
                    push(OrganizeHistoryFragment(), "organize_history")
                }
                R.id.menuVault -> showVaultTools()
                R.id.menuSettings -> showServerSettings()
                R.id.menuSearch -> driveCommands.commandSearch()
                R.id.menuLargeHeader -> {
                    platform.setLargeHeaderPreference(!item.isChecked)
                    // The checked state is read back from the platform rather than trusting the
                    // toggled value, so the menu matches what was stored.
                    item.isChecked = platform.isLargeHeader()
                    platform.applyHeader(appBar, collapsingHeader)
                }
                else -> return@setOnMenuItemClickListener false
            }
            // Returning true marks the item handled; unmatched ids return false so default
            // handling still applies.
            true
        }
    }

    private fun bindVaultTools() {
        val passphrase = findViewById<TextInputEditText>(R.id.vaultPassphraseInput)
        val recipient = findViewById<TextInputEditText>(R.id.shareUserInput)
        val wrappedKey = findViewById<TextInputEditText>(R.id.wrappedShareKeyInput)
        findViewById<View>(R.id.bootstrapVaultButton).setOnClickListener {
            viewModel.bootstrapVault(passphrase.text?.toString().orEmpty())
        }
        findViewById<View>(R.id.publishButton).setOnClickListener {
            snapshotPicker.launch(arrayOf("*/*"))
        }
        findViewById<View>(R.id.inviteButton).setOnClickListener {
            viewModel.createInvite(recipient.text?.toString().orEmpty(), wrappedKey.text?.toString().orEmpty())
        }
    }

    private fun bindViewModel() {
        viewModel.auth.observe(this) { state ->
            when (state) {
                is AuthState.SignedIn -> {
                    hideSignIn()
                    afterSignIn()
                    refreshServerFeatures()
                    eventsMonitor.kick()
                    applyMode()
                }
                is AuthState.SignedOut, is AuthState.Busy -> {
                    // Busy is handled like signed out: the sign-in view shows and the known events
                    // are dropped until sign-in completes.
                    showSignIn(); dropGalleryHome(); knownEvents = emptyMap(); renderEventBanner()
                    refreshServerFeatures()
                }
                else -> Unit
            }
            // Runs after every auth change, because back handling depends on the sign-in state.
            updateBackCallback()
        }
        viewModel.location.observe(this) { where -> renderLocation(where); updateBackCallback() }
        viewModel.entries.observe(this) { list ->
            adapter.submitList(list)
            val location = viewModel.location.value ?: DriveLocation()
            // While loading, an empty list is not yet shown as empty; the loading observer below
            // redoes this check once loading ends.
            emptyState.visibility = if (list.isEmpty() && viewModel.loading.value != true) View.VISIBLE else View.GONE
            emptyState.findViewById<TextView>(R.id.emptyBody).setText(
                if (location.isOwn) R.string.drive_empty_body else R.string.drive_empty_shared
            )
        }
        viewModel.loading.observe(this) { busy ->
            progress.visibility = if (busy) View.VISIBLE else View.INVISIBLE
            // The pull-to-refresh spinner is stopped only when loading ends, whatever started the
            // load.
            if (!busy) swipeRefresh.isRefreshing = false
            if (busy) {
                emptyState.visibility = View.GONE
            } else {
                val list = viewModel.entries.value
                // Entries and loading can change in either order, so both observers recompute the
                // empty state.
                emptyState.visibility = if (list.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
        }
        viewModel.invites.observe(this) { invites ->
            invitesText.text = if (invites.isEmpty()) {
                getString(R.string.vault_invites_none)
            } else {
                getString(R.string.vault_invites_prefix) + "\n" +
                    invites.joinToString("\n") { invite -> invite.toString() }
            }
        }
        // Only a non-null result of consume() reaches handleEvent.
        viewModel.events.observe(this) { event -> event.consume()?.let(::handleEvent) }
    }

    companion object {

        /**
         * Intent extra asking the drive screen to open the account screen once the user is signed in.
         */
        const val EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN = "com.jalnevia.strata.account.ADD_AFTER_SIGN_IN"
    }
}
