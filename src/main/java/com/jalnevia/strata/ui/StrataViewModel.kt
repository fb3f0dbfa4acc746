/*
 * Keeps one drive session for the UI and publishes everything the screens show as LiveData: auth
 * state, current location, listings, trash, versions, grants, links, invites, usage, and a stream
 * of one-off UiEvents. Public methods mostly check input on the main thread, then launch a
 * coroutine in viewModelScope that calls StrataRepository and writes the result back to the
 * matching LiveData. Nearly every suspending body repeats one pattern: optionally raise the
 * loading flag, turn KeyMissingException into a KeyMissing event, and send expiry or an
 * unauthorized API error to expireSession. Other failures become error messages or are dropped.
 * The session field must be set before onSignedIn runs, because checkForUpdate reads its base URL
 * and every failure path reads its username.
 */
package com.jalnevia.strata.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.jalnevia.strata.R
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.data.DashboardJson
import com.jalnevia.strata.data.DownloadSink
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.data.FileVersions
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.LoginRequest
import com.jalnevia.strata.data.MeUser
import com.jalnevia.strata.data.RuneIdAuthorization
import com.jalnevia.strata.data.SessionBundle
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.SessionRepository
import com.jalnevia.strata.data.ShareContract
import com.jalnevia.strata.data.ShareGrant
import com.jalnevia.strata.data.ShareLink
import com.jalnevia.strata.data.ShareLinkRequest
import com.jalnevia.strata.data.ShareUserRequest
import com.jalnevia.strata.data.SharedItem
import com.jalnevia.strata.data.SharingPolicy
import com.jalnevia.strata.data.StorageUsage
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.data.TrashItem
import com.jalnevia.strata.data.TrashPage
import com.jalnevia.strata.data.UpdateContract
import com.jalnevia.strata.provider.StrataDocumentsProvider
import com.jalnevia.strata.util.Format
import com.jalnevia.strata.work.VaultSyncWorker
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Holds the signed-in session, the current location and the loaded listings.
 * When the session expires the UI returns to sign-in with the reason intact.
 */
class StrataViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Single repository shared by every action. All listing, queue, sharing, trash and storage
     * calls in this class go through it. The Rune ID methods are the exception: they build their
     * own SessionRepository for each call.
     */
    private val repository = StrataRepository(application)

    /**
     * Decides which screen shows: SignedIn, SignedOut with a prefill name, an optional notice and
     * an MFA flag, or Busy with a progress text. Every sign-in path sets Busy before its coroutine
     * starts, so the UI switches at once.
     */
    private val _auth = MutableLiveData<AuthState>()
    val auth: LiveData<AuthState> = _auth

    /**
     * Starts at the own-drive root. Sign-in, expiry and sign-out reset it to DriveLocation().
     * runRefreshEntries compares against it to drop a listing that arrives after the user has
     * moved to another folder.
     */
    private val _location = MutableLiveData(DriveLocation())
    val location: LiveData<DriveLocation> = _location

    /**
     * Always replaced whole, never patched. open empties it before listing, so a newly opened
     * folder never shows the previous folder's rows while its own listing loads.
     */
    private val _entries = MutableLiveData<List<FileItem>>(emptyList())
    val entries: LiveData<List<FileItem>> = _entries

    /**
     * Shared busy flag. Each body asked to show progress sets it true and clears it in its finally
     * block. It is a plain Boolean, so when two busy calls overlap, the first one to finish clears
     * it while the other is still running.
     */
    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    /**
     * Null until loadAccountBody succeeds, and null again after clearLists.
     */
    private val _account = MutableLiveData<MeUser?>(null)
    val account: LiveData<MeUser?> = _account

    /**
     * Null means not loaded yet, which the UI can tell apart from an empty list returned by the
     * server; clearLists puts it back to null.
     */
    private val _sharedWithMe = MutableLiveData<List<SharedItem>?>(null)
    val sharedWithMe: LiveData<List<SharedItem>?> = _sharedWithMe

    private val _links = MutableLiveData<List<ShareLink>?>(null)
    val links: LiveData<List<ShareLink>?> = _links

    /**
     * Besides being shown, this is read back by purgeFromTrash, emptyTrash and
     * restoreFromTrashRun. Its legacy flag chooses between the dashboard's id-based calls and
     * per-item deletes or restores.
     */
    private val _trashPage = MutableLiveData<TrashPage?>(null)
    val trashPage: LiveData<TrashPage?> = _trashPage

    /**
     * Each list is paired with the path it was loaded for, so the UI can tell which file it
     * belongs to; the versions side can be null.
     */
    private val _versions = MutableLiveData<Pair<String, FileVersions?>?>(null)
    val versions: LiveData<Pair<String, FileVersions?>?> = _versions

    private val _usage = MutableLiveData<StorageUsage?>(null)
    val usage: LiveData<StorageUsage?> = _usage

    /**
     * Each list is paired with its path. revokeLink reads the first element to learn which path's
     * grants are on screen, and reloads only that path.
     */
    private val _grants = MutableLiveData<Pair<String, List<ShareGrant>>?>(null)
    val grants: LiveData<Pair<String, List<ShareGrant>>?> = _grants

    private val _policy = MutableLiveData<SharingPolicy?>(null)
    val policy: LiveData<SharingPolicy?> = _policy

    /**
     * Invites are kept as the raw maps from repository.listInvites. The value starts empty and
     * clearLists sets it back to empty.
     */
    private val _invites = MutableLiveData<List<Map<String, Any?>>>(emptyList())
    val invites: LiveData<List<Map<String, Any?>>> = _invites

    /**
     * One-off signals for the UI: messages, session expiry, key prompts, previews, downloads,
     * vault results, created links and update offers. Each one is wrapped in Event before it is
     * posted.
     */
    private val _events = MutableLiveData<Event<UiEvent>>()
    val events: LiveData<Event<UiEvent>> = _events

    /**
     * In-memory copy of the active SessionBundle; null means signed out. isSignedIn,
     * currentSession and every username fallback read this field, not the repository.
     */
    private var session: SessionBundle? = null
    /**
     * Set before the manifest fetch starts, so only the first non-forced checkForUpdate per
     * ViewModel goes to the network. Nothing resets it, including sign-out.
     */
    private var updateChecked = false

    init {
        // Restores a stored session when the ViewModel is created. If one exists, the signed-in
        // flow runs exactly as after a fresh login. Otherwise the sign-in screen opens, prefilled
        // with the last username. settings is a getter over repository, so reading it here works
        // even though it is declared further down.
        val bundle = repository.currentSession()
        session = bundle
        if (bundle != null) {
            _auth.value = AuthState.SignedIn(bundle)
            onSignedIn()
        } else {
            _auth.value = AuthState.SignedOut(settings.lastUsername)
        }
    }

    /**
     * Re-read from the repository on every access, so changes to the stored settings show up
     * without any refresh.
     */
    val settings: AppSettings get() = repository.appSettings

    val currentSession: SessionBundle? get() = session

    fun isSignedIn(): Boolean = session != null

    /**
     * Only rewrites a SignedOut state. It copies that state, so any notice and the MFA flag
     * survive. While the user is signed in or Busy, the call does nothing.
     */
    fun refreshSignInPrefill() {
        val current = _auth.value
        if (current is AuthState.SignedOut) _auth.value = current.copy(prefillUsername = settings.lastUsername)
    }

    /**
     * Uses LiveData.setValue, which must run on the main thread. Every caller is either a UI call
     * or a coroutine in viewModelScope, and viewModelScope dispatches on the main thread.
     */
    private fun emit(event: UiEvent) { _events.value = Event(event) }

    fun message(text: String, isError: Boolean = false) = emit(UiEvent.Message(text, isError))

    /**
     * Run [block] in a coroutine tied to the ViewModel, surfacing errors in-UI
     * instead of crashing. An expired session returns to the sign-in screen;
     * other errors go to [onError].
     */
    private fun run(
        showBusy: Boolean = true,
        onError: (String) -> Unit = RunMessageLambda(this),
        block: suspend () -> Unit,
    ) {
        // An expired session is handled in runBlock rather than in `onError`, so silent
        // background loads still return to sign-in.
        viewModelScope.launch { runBlock(showBusy, block, onError) }
    }

    /** Clears the expired session and returns to sign-in, keeping the reason. */
    private fun expireSession(reason: String) {
        // The username is taken before session is cleared, so the sign-in screen can prefill it;
        // without a session the last saved username is used.
        val username = session?.username ?: settings.lastUsername
        // Clears the stored session and the in-memory copy, then tells the documents provider that
        // its roots changed, so the provider can drop its root for this account.
        repository.clearSession()
        session = null
        StrataDocumentsProvider.notifyRootsChanged(getApplication())
        clearLists()
        // The reason goes both into the SignedOut state and into a SessionExpired event, so the
        // sign-in screen can show it as a notice as well as react to the event.
        _auth.value = AuthState.SignedOut(username, reason)
        emit(UiEvent.SessionExpired(reason))
    }

    private fun clearLists() {
        // Resets every listing to its starting value: nullable lists go back to null, entries and
        // invites to empty, location to the own-drive root. _policy and _loading are not touched
        // here.
        _entries.value = emptyList()
        _account.value = null
        _sharedWithMe.value = null
        _links.value = null
        _trashPage.value = null
        _versions.value = null
        _usage.value = null
        _grants.value = null
        _invites.value = emptyList()
        _location.value = DriveLocation()
    }

    // ---------- Auth ----------

    fun signIn(
        baseUrl: String,
        username: String,
        password: String,
        mfaCode: String?,
        backupCode: String?,
    ) {
        // Checked before any network call, and a blank password fails the same way. The username
        // is kept exactly as typed for the prefill. For example, a username of three spaces counts
        // as blank and sets this notice without ever reaching signInAttempt.
        if (username.isBlank() || password.isBlank()) {
            _auth.value = AuthState.SignedOut(username, "Enter your email or username and password")
            return
        }
        // Busy is set synchronously, so the sign-in screen shows progress even before the
        // coroutine runs signInAttempt.
        _auth.value = AuthState.Busy("Signing in\u2026")
        viewModelScope.launch { signInAttempt(username, password, mfaCode, backupCode, baseUrl) }
    }

    /** Begin the browser Rune ID flow and return the URI the UI should open. */
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun startRuneId(baseUrl: String): Uri =
        RuneIdAuthorization(SessionRepository(getApplication())).start(baseUrl)

    /** Complete an OS-delivered Rune ID callback and establish a Strata session. */
    fun finishRuneId(uri: Uri) {
        // Every exception is caught here, not just API errors, so a malformed callback or a failed
        // exchange also lands on the sign-in screen. The two branches differ only in their
        // fallback text.
        _auth.value = AuthState.Busy("Verifying Rune ID\u2026")
        viewModelScope.launch {
            try {
                // A fresh authorization object over a new SessionRepository, as in startRuneId.
                // finish yields the base URL and the LoginRequest, and these go through the same
                // repository.login and completeSignIn path as a password sign-in.
                val authorization = RuneIdAuthorization(SessionRepository(getApplication()))
                val (baseUrl, request) = authorization.finish(uri)
                completeSignIn(repository.login(baseUrl, request))
            } catch (e: StrataApiException) {
                _auth.value = AuthState.SignedOut(settings.lastUsername, e.message ?: "Rune ID sign-in failed")
            } catch (e: Exception) {
                _auth.value = AuthState.SignedOut(
                    settings.lastUsername,
                    e.message ?: "Rune ID sign-in failed. Start sign-in again.",
                )
            }
        }
    }

    private fun completeSignIn(bundle: SessionBundle) {
        // Order matters: session is set before onSignedIn because checkForUpdate reads
        // session?.baseUrl and every failure handler reads session?.username.
        session = bundle
        _auth.value = AuthState.SignedIn(bundle)
        onSignedIn()
    }

    private fun onSignedIn() {
        // Each load below launches its own coroutine, so the account, listing, policy and update
        // check run at the same time in no fixed order. Location is reset first so refreshEntries
        // lists the own root.
        StrataDocumentsProvider.notifyRootsChanged(getApplication())
        _location.value = DriveLocation()
        // Runs on every sign-in, including the one restored in init. The unique work name keeps it
        // to a single periodic job.
        scheduleBackgroundSync()
        loadAccount()
        refreshEntries()
        loadPolicy()
        checkForUpdate()
    }

    fun signOut() {
        // Busy covers the logout request; the final SignedOut state has no notice.
        _auth.value = AuthState.Busy("Signing out\u2026")
        viewModelScope.launch {
            // The local sign-out below always goes ahead, whatever happens here.
            runCatching { repository.logout() } // best-effort; failures are ignored
            // Taken before session is cleared so the sign-in screen can prefill the account that
            // just signed out.
            val username = session?.username ?: settings.lastUsername
            session = null
            StrataDocumentsProvider.notifyRootsChanged(getApplication())
            clearLists()
            _auth.value = AuthState.SignedOut(prefillUsername = username)
        }
    }

    // ---------- Drive browsing ----------

    fun refreshEntries() {
        // The location is captured now. If the user navigates before the reply arrives,
        // runRefreshEntries sees that the location no longer matches and discards the result.
        val loc = _location.value ?: DriveLocation()
        viewModelScope.launch { runRefreshEntries(loc, true) }
    }

    fun open(location: DriveLocation) {
        // Clearing entries before the reload keeps rows from the old location off screen while the
        // new listing loads.
        _location.value = location
        _entries.value = emptyList()
        refreshEntries()
    }

    fun openFolder(item: FileItem) {
        val loc = _location.value ?: DriveLocation()
        // The child is built from the current location and the item's name, not from any path
        // stored on the item.
        open(loc.child(item.name))
    }

    fun openShared(item: SharedItem) {
        // A shared item opens inside its owner's drive. The owner's display name is used when
        // present, otherwise the raw owner.
        val loc = DriveLocation(
            path = item.path,
            owner = item.owner,
            // Prefer the display name when present; fall back to the raw owner.
            ownerDisplay = item.owner_display ?: item.owner,
        )
        // Shared folders are navigated into; shared files go to preview with their owner, which is
        // passed on to downloadToCache.
        if (item.is_dir) open(loc) else preview(item.path, item.owner)
    }

    /** Returns true if it navigated up (so the activity can consume Back). */
    fun goUp(): Boolean {
        // Returns false when no location is set. Four cases: no location returns false; own root
        // returns false so Back can leave the screen; a shared drive's root opens the own root and
        // returns true; any deeper location opens its parent and returns true.
        val loc = _location.value ?: return false
        if (loc.isRoot) {
            if (!loc.isOwn) {
                // Leaving a shared drive returns to your own root.
                open(DriveLocation())
                return true
            }
            return false
        }
        open(loc.parent())
        return true
    }

    // ---------- File ops ----------

    fun createFolder(name: String) {
        // The name is trimmed before checking. For example, "  Reports " becomes "Reports" and
        // passes, while "a/b", "a\b", "." and ".." are rejected with an error message and nothing
        // is sent.
        val loc = _location.value ?: DriveLocation()
        val clean = name.trim()
        if (clean.isEmpty() || clean.contains('/') || clean.contains('\\') || clean == "." || clean == "..") {
            message("Folder names cannot be empty or contain slashes", true); return
        }
        // The location is captured at the time of the call, so the folder is created, and its
        // listing reloaded, where the user was when they confirmed.
        viewModelScope.launch { runCreateFolder(true, loc, clean) }
    }

    fun rename(path: String, newName: String) {
        val loc = _location.value ?: DriveLocation()
        val clean = newName.trim()
        // Same checks as createFolder on the trimmed name, with no network call on rejection.
        if (clean.isEmpty() || clean.contains('/') || clean.contains('\\') || clean == "." || clean == "..") {
            message("Names cannot be empty or contain slashes", true); return
        }
        // Hands off to the three-argument overload, which trims again but does no name checks
        // itself.
        rename(path, clean, loc)
    }

    /** Uploads one or many picked files into the current folder. */
    fun upload(sourceUris: List<Uri>) {
        // Nothing is picked: no message and no network call.
        if (sourceUris.isEmpty()) return
        val loc = _location.value ?: DriveLocation()
        // Uploads into a shared drive are refused at this point, before any file is read or
        // queued.
        if (!loc.isOwn) { message("Uploads go to your own drive; open it first", true); return }
        // One display name per picked URI; they are only used for the summary text.
        val names = sourceUris.map { repository.displayNameForUri(it) }
        // For example, a single "photo.jpg" gives "photo.jpg", while three picks give "3 files".
        // The same text is used as both the success label and the error context.
        val summary = if (names.size == 1) names.first() else "${names.size} files"
        viewModelScope.launch { runUpload(true, sourceUris, summary, loc, summary) }
    }

    fun trash(path: String, name: String) {
        // The location is captured now so the listing after the trash reflects the folder it was
        // trashed from.
        val loc = _location.value ?: DriveLocation()
        viewModelScope.launch { trashEntry(true, path, name, loc) }
    }

    fun preview(path: String, owner: String?) {
        // Everything after the last slash becomes the preview's display name, for example
        // "docs/2024/report.pdf" gives "report.pdf"; a path with no slash is used whole.
        val name = path.substringAfterLast('/')
        viewModelScope.launch { runPreview(true, path, owner, name) }
    }

    fun loadPolicy(force: Boolean = false) {
        // Runs without the busy flag. force is handed to repository.sharingPolicy unchanged.
        viewModelScope.launch { loadPolicyRun(false, force) }
    }

    /**
     * Returns null when the link has no link value; otherwise the repository turns it into a full
     * public URL.
     */
    fun publicUrl(link: ShareLink): String? = link.link?.let { repository.publicUrl(it) }

    /** Checks the server's downloads manifest for a newer version. */
    fun checkForUpdate(force: Boolean = false) {
        // A policy-required update is checked even when update checks are turned off.
        val config = ClientConfigStore.current(getApplication())
        // The literal version string here is the same one given to UpdateContract.evaluate and
        // quoted in the up-to-date message below.
        val forcedByPolicy = ClientPolicy.updateRequired(config, "1.7.0")
        // && binds tighter than ||, so a non-forced call returns early if a check has already run,
        // or if checks are turned off and policy does not force one. For example, once
        // updateChecked is true, even a policy-forced check only runs again with force set.
        if (!force && (updateChecked || !settings.updateChecksEnabled && !forcedByPolicy)) return
        updateChecked = true
        // Prefers the signed-in server; before sign-in it falls back to the saved server URL.
        val base = session?.baseUrl ?: settings.serverUrl
        viewModelScope.launch {
            val manifest = repository.fetchDownloadsManifest(base)
            // When policy forces the update, any decision found is marked required, so the UI
            // cannot treat it as optional.
            val decision = UpdateContract
                .evaluate(manifest, base, 14, "1.7.0")
                ?.let { if (forcedByPolicy) it.copy(required = true) else it }
            when {
                // The first matching branch wins. A decision is offered when forced, required by
                // policy, or allowed by the settings' prompt rule. With no decision, a
                // policy-forced check reports that the version is unsupported, and a plain forced
                // check reports that the user is up to date. A non-forced check with no decision,
                // or one the settings do not allow, shows nothing.
                decision != null && (
                        force || forcedByPolicy || settings.mayPromptForUpdate(decision)
                    ) ->
                    emit(UiEvent.UpdateAvailable(decision))
                forcedByPolicy && decision == null ->
                    // Below the required version and no update is published: say so.
                    message(
                        "This version is no longer supported by your Strata " +
                            "server. Please update.",
                        isError = true,
                    )
                force ->
                    message(
                        if (decision == null) {
                            "You are on the latest version (1.7.0)"
                        } else {
                            "Update ${decision.version} was snoozed"
                        },
                    )
            }
        }
    }

    // ---------- Vault sync ----------

    fun createInvite(recipientUsername: String, wrappedShareKey: String) {
        // Both fields are checked for blankness before trimming; createInviteRun trims them when
        // it sends the request.
        if (recipientUsername.isBlank() || wrappedShareKey.isBlank()) {
            message("Recipient and wrapped share key are required", true); return
        }
        viewModelScope.launch { createInviteRun(true, recipientUsername, wrappedShareKey) }
    }

    private fun scheduleBackgroundSync() {
        // 15 minutes is the shortest repeat interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequest.Builder(VaultSyncWorker::class.java, 15, TimeUnit.MINUTES)
            .build()
        // ExistingPeriodicWorkPolicy.UPDATE keeps a job that is already queued under this name and
        // updates it to this request, so repeated sign-ins do not stack jobs.
        WorkManager.getInstance(getApplication()).enqueueUniquePeriodicWork(
            "strata_vault_sync", ExistingPeriodicWorkPolicy.UPDATE, request,
        )
    }

    // ---------- Account / sharing ----------

    fun loadAccount() {
        // Quiet load with no busy flag; loadAccountBody drops everything except key and session
        // failures.
        viewModelScope.launch { loadAccountBody(false) }
    }

    fun deleteForever(path: String, name: String, fromTrash: Boolean) {
        // The private suspending overload differs only by its Boolean first parameter.
        viewModelScope.launch { deleteForever(true, path, name, fromTrash) }
    }

    fun restore(name: String) {
        viewModelScope.launch { restoreRun(true, name) }
    }

    fun loadTrash() {
        // Unlike loadUsage and loadGrants, this load shows the busy flag and reports failures.
        viewModelScope.launch { loadTrashRun(true) }
    }

    fun restoreFromTrash(items: List<TrashItem>) {
        viewModelScope.launch { restoreFromTrashRun(true, items) }
    }

    fun purgeFromTrash(items: List<TrashItem>) {
        // This resolves to the class's private run, so the block runs in viewModelScope with the
        // busy flag, and runBlock maps its failures.
        run {
            val page = _trashPage.value
            val ids = items.mapNotNull { it.trashId }
            // A bulk purge needs a non-legacy page and a trash id for every item; otherwise delete one by one.
            if (page != null && !page.legacy && ids.size == items.size) {
                repository.dashboard().purge(ids)
            } else {
                for (item in items) {
                    // Each single delete uses the item's own trash path when it has one, otherwise
                    // the trash path the repository derives from its name.
                    repository.deleteFile(item.trashPath ?: StrataRepository.trashPath(item.name))
                }
            }
            // The trash page is reloaded only if every delete succeeded; a failure part-way leaves
            // the old page showing.
            _trashPage.value = repository.dashboard().trash()
        }
    }

    /** Permanently delete every trashed item. */
    fun emptyTrash() {
        // Runs through the private run, so the busy flag and the error mapping of runBlock apply.
        run {
            val page = _trashPage.value
            // True only for a loaded page that is not legacy. A null page takes the per-item
            // branch below, which then has nothing to delete.
            if (page?.legacy == false) {
                val body = repository.dashboard().emptyTrash()
                // Reads freed_bytes from the JSON reply; if it is missing or not a primitive, 0 is
                // used. For example, {"freed_bytes": 2048} shows Format.size(2048) in the message.
                val freedBytes = body.get("freed_bytes")?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L
                message(getApplication<Application>().getString(R.string.dash_trash_emptied, Format.size(freedBytes)))
            } else {
                // The legacy route deletes only the items on the loaded page and shows no
                // freed-space message.
                val items = page?.items.orEmpty()
                for (item in items) {
                    val filename = item.trashPath
                        ?: StrataRepository.trashPath(item.name)
                    repository.deleteFile(filename)
                }
            }

            // Reloaded on both routes so the screen reflects what the server now holds.
            _trashPage.value = repository.dashboard().trash()
        }
    }

    fun loadVersions(path: String) {
        // Busy load whose result is paired with path in _versions.
        viewModelScope.launch { runLoadVersions(true, path) }
    }

    fun restoreVersion(path: String, versionId: String, asCopy: Boolean) {
        viewModelScope.launch { restoreVersionRun(true, path, versionId, asCopy) }
    }

    fun loadUsage() {
        // Quiet load; loadUsageRun shows no error text.
        viewModelScope.launch { loadUsageRun(false) }
    }

    fun download(path: String, owner: String?) {
        viewModelScope.launch { download(true, path, owner) }
    }

    fun loadSharedWithMe() {
        viewModelScope.launch { loadSharedWithMeRun(true) }
    }

    fun loadLinks() {
        // The private suspending overload takes a Boolean and is distinct from this no-argument
        // entry point.
        viewModelScope.launch { loadLinks(true) }
    }

    fun loadGrants(path: String) {
        // Quiet load: failures other than expiry or a missing key leave _grants unchanged and show
        // nothing.
        viewModelScope.launch { loadGrantsBody(false, path) }
    }

    fun createLink(request: ShareLinkRequest) {
        viewModelScope.launch { createLinkRun(true, request) }
    }

    fun revokeLink(link: ShareLink) {
        // Delegates to the private overload with the busy flag on; the Job that overload returns
        // is not passed back.
        revokeLink(link, true)
    }

    fun shareWithUser(request: ShareUserRequest) {
        viewModelScope.launch { runShareWithUser(true, request) }
    }

    fun revokeUserShare(path: String, username: String) {
        // Passes this same instance as model, so the block reads and writes this ViewModel's own
        // fields.
        viewModelScope.launch { revokeUserShareBlock(true, this@StrataViewModel, path, username) }
    }

    fun bootstrapVault(passphrase: String) {
        viewModelScope.launch { runBootstrapVault(passphrase, true) }
    }

    fun publishSnapshot(sourceUri: Uri) {
        viewModelScope.launch { publishSnapshot(true, sourceUri) }
    }

    fun loadInvites() {
        // Quiet load; failures other than a missing key or expiry leave _invites unchanged.
        viewModelScope.launch { loadInvites(false) }
    }

    /**
     * Public and unchecked: apart from trimming, no name rules are applied, so callers must
     * validate the way the two-argument overload does.
     */
    fun rename(path: String, newTitle: String, where: DriveLocation) {
        val clean = newTitle.trim()
        // Runs through the private run, so failures go through runBlock and the busy flag is
        // shown.
        run {
            repository.rename(path, clean)
            message("Renamed to \"$clean\"")
            // The listing is reloaded for where, the location captured by the caller, whatever
            // folder is on screen when the reply arrives.
            _entries.value = repository.listFiles(where)
        }
    }

    private suspend fun publishSnapshot(busy: Boolean, sourceUri: Uri) {
        if (busy) _loading.value = true
        try {
            // The repository's result string is passed to the UI as-is in a VaultArtifact event.
            val s = repository.publishSnapshot(sourceUri)
            emit(UiEvent.VaultArtifact(s))
        } catch (e: KeyMissingException) {
            // Same username fallback as every other handler: the session's name, otherwise the
            // last saved one.
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again") else message(e.message ?: "Request failed", true)
        } catch (e: IOException) {
            // A blank message falls back to the plain text
            message(e.message?.takeUnless { it.isBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    /**
     * Queues each of [uploads] for [where], replays the queued operations and refreshes the listing.
     * Failures are reported as messages or session events; the loading flag is cleared afterwards.
     */
    private suspend fun runUpload(
        showLoading: Boolean,
        uploads: List<Uri>,
        label: String,
        where: DriveLocation,
        errorContext: String,
    ) {
        if (showLoading) _loading.value = true
        try {
            // Every picked file is queued first, with an empty location path sent as null, and
            // only then is the whole queue replayed.
            for (uri in uploads) repository.queueUpload(uri, where.path.ifEmpty { null })
            // Replaying also sends operations queued earlier, not just the uploads added above.
            repository.replayQueuedOperations()
            message("Uploaded $label")
            // Reached only after replay succeeds; success and failure both report the same summary
            // text.
            _entries.value = repository.listFiles(where)
        } catch (error: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (error: SessionExpiredException) {
            expireSession(error.message ?: "Your session ended")
        } catch (error: StrataApiException) {
            // Error texts say "queued for retry" because the uploads were queued before the
            // failing step. For example, an IOException reading "timeout" while replaying three
            // files gives "Upload of 3 files queued for retry: Network problem: timeout".
            if (error.isUnauthorized) expireSession(error.message ?: "Sign in again")
            else message("Upload of $errorContext queued for retry: ${error.message ?: "Request failed"}", isError = true)
        } catch (error: IOException) {
            val detail = error.message?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
            message("Upload of $errorContext queued for retry: Network problem$detail", isError = true)
        } catch (error: IllegalArgumentException) {
            message("Upload of $errorContext queued for retry: ${error.message ?: "Invalid input"}", isError = true)
        } catch (error: IllegalStateException) {
            message("Upload of $errorContext queued for retry: ${error.message ?: "Something went wrong"}", isError = true)
        } finally {
            if (showLoading) _loading.value = false
        }
    }

    /**
     * Error-mapping wrapper for the ViewModel's suspending actions: routes
     * missing-key and auth-death to their dedicated UI signals and falls through
     * to [onError] otherwise. When [busy], flips [_loading] true just before
     * calling [block] and back false once it finishes in any branch (success,
     * handled error or rethrown failure).
     */
    private suspend fun runBlock(
        busy: Boolean,
        block: suspend () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Used only through run. Unlike the hand-written bodies, it routes ordinary failures to
        // onError instead of straight to message.
        if (busy) _loading.value = true
        try {
            // Any exception type not caught below, including coroutine cancellation, passes out
            // after finally has cleared the flag.
            block()
        } catch (e: KeyMissingException) {
            val username = session?.username ?: settings.lastUsername
            emit(UiEvent.KeyMissing(username))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) {
                expireSession(e.message ?: "Sign in again")
            } else {
                // Only non-auth API errors reach onError; unauthorized ones always go to
                // expireSession, whatever onError does.
                onError(e.message ?: "Request failed")
            }
        } catch (e: IOException) {
            val detail = e.message?.takeIf { it.isNotBlank() }
            onError(if (detail != null) "Network problem: $detail" else "Network problem")
        } catch (e: IllegalArgumentException) {
            onError(e.message ?: "Invalid input")
        } catch (e: IllegalStateException) {
            onError(e.message ?: "Something went wrong")
        } finally {
            if (busy) _loading.value = false
        }
    }

    /**
     * Performs one sign-in attempt: POST the credentials, then finish via
     * [StrataViewModel.completeSignIn]. On failure re-derives the screen to
     * signed-out with the error; [StrataApiException.mfaRequired] is passed on
     * so the screen knows whether MFA is required. [username] is trimmed for the
     * request and shown as given on failure.
     * Blank `mfaCode` / `backupCode` become `null` on the wire.
     */
    private suspend fun signInAttempt(
        username: String,
        password: String,
        mfaCode: String?,
        backupCode: String?,
        baseUrl: String,
    ) {
        try {
            // Only the username and the codes are trimmed; the password is sent exactly as typed.
            // For example, an MFA code of "  " becomes null on the wire.
            val loginRequest = LoginRequest(
                username = username.trim(),
                password = password,
                provider = "native",
                token = mfaCode?.trim()?.takeIf { it.isNotBlank() },
                backup_code = backupCode?.trim()?.takeIf { it.isNotBlank() },
            )
            // On success the bundle goes through completeSignIn, which sets session and starts the
            // signed-in loads.
            val bundle = repository.login(baseUrl, loginRequest)
            completeSignIn(bundle)
        } catch (e: StrataApiException) {
            // mfaRequired comes from the server's error, so the screen can show the MFA field for
            // the next attempt; the username is kept as typed.
            _auth.value = AuthState.SignedOut(
                prefillUsername = username,
                notice = e.message ?: "Sign-in failed",
                mfaRequired = e.mfaRequired,
            )
        } catch (e: IOException) {
            // With no exception message this reads "Could not reach the server: network problem".
            // mfaRequired is not passed here and keeps its default.
            _auth.value = AuthState.SignedOut(
                prefillUsername = username,
                notice = "Could not reach the server: ${e.message ?: "network problem"}",
            )
        } catch (e: IllegalArgumentException) {
            // A malformed server address; surface it instead of crashing the coroutine.
            _auth.value = AuthState.SignedOut(
                prefillUsername = username,
                notice = e.message ?: "Invalid server address",
            )
        }
    }

    /** Deletes an entry permanently, then reloads the Trash or the entry list depending on [fromTrash]. */
    private suspend fun deleteForever(
        busy: Boolean,
        path: String,
        name: String,
        fromTrash: Boolean,
    ) {
        if (busy) _loading.value = true
        try {
            // Deletes by the exact path given; the name is only used in the message.
            repository.deleteFile(path)
            message("$name deleted")
            // When not from trash, refreshEntries lists whatever location is current at that
            // moment, in its own coroutine.
            if (fromTrash) _trashPage.value = repository.dashboard().trash() else refreshEntries()
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again") else message(e.message ?: "Request failed", true)
        } catch (e: IOException) {
            val detail = e.message?.takeIf { it.isNotBlank() }
            message(if (detail != null) "Network problem: $detail" else "Network problem", true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    /** Saves an entry to Downloads and tells the UI what was saved and where. */
    private suspend fun download(busy: Boolean, path: String, owner: String?) {
        if (busy) _loading.value = true
        try {
            // The result is cast straight to DownloadSink.Saved, and its display name and location
            // are passed on to the UI.
            val saved = repository.downloadToDownloads(path, owner) as DownloadSink.Saved
            emit(UiEvent.Downloaded(saved.displayName, saved.location))
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again") else message(e.message ?: "Request failed", true)
        } catch (e: IOException) {
            val detail = e.message?.takeIf { it.isNotBlank() }
            message(if (detail != null) "Network problem: $detail" else "Network problem", true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    /** Loads the sharing policy; error texts are worked out but not shown to the user. */
    private suspend fun loadPolicyRun(busy: Boolean, force: Boolean) {
        if (busy) _loading.value = true
        try {
            // The result replaces _policy only on success; on any handled failure the previous
            // policy stays.
            _policy.value = repository.sharingPolicy(force)
        } catch (te: Throwable) {
            // Listed failures are handled. Anything else, cancellation included, is rethrown from
            // this branch after finally runs.
            when (te) {
                is KeyMissingException -> {
                    emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
                    null
                }
                is SessionExpiredException -> {
                    expireSession(te.message ?: "Your session ended")
                    null
                }
                is StrataApiException -> {
                    if (te.isUnauthorized) {
                        expireSession(te.message ?: "Sign in again")
                        null
                    } else {
                        te.message
                    }
                }
                is IOException -> te.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" }
                is IllegalArgumentException -> te.message
                is IllegalStateException -> te.message
                else -> throw te
            }
        } finally {
            if (busy) _loading.value = false
        }
    }

    private suspend fun loadSharedWithMeRun(busy: Boolean) {
        if (busy) _loading.value = true
        try {
            // Replaces the whole list on success; on failure the previous value, possibly null,
            // stays.
            _sharedWithMe.value = repository.listSharedWithMe()
        } catch (te: Throwable) {
            // Same mapping as runBlock, written as a when; the final branch rethrows unlisted
            // throwables, so cancellation still propagates.
            when (te) {
                is KeyMissingException ->
                    emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
                is SessionExpiredException -> expireSession(te.message ?: "Your session ended")
                is StrataApiException ->
                    if (te.isUnauthorized) expireSession(te.message ?: "Sign in again")
                    else message(te.message ?: "Request failed", isError = true)
                is IOException ->
                    message(
                        te.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem",
                        isError = true
                    )
                is IllegalArgumentException -> message(te.message ?: "Invalid input", isError = true)
                is IllegalStateException -> message(te.message ?: "Something went wrong", isError = true)
                else -> throw te
            }
        } finally {
            if (busy) _loading.value = false
        }
    }

    /**
     * Restores one item from the trash back to the drive root, then reloads the trash.
     * When `showLoading` is set, the loading flag is raised for the whole call and cleared
     * on every path. Failures are reported as messages or session/key events.
     */
    private suspend fun restoreRun(showLoading: Boolean, name: String) {
        if (showLoading) _loading.value = true
        try {
            // The restore is keyed by name alone, and the message says the item went back to the
            // drive root.
            repository.restoreFromTrash(name)
            message("$name restored to the drive root")
            // Only the trash page is reloaded here; the drive listing is left as it is.
            _trashPage.value = repository.dashboard().trash()
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
            else message(e.message ?: "Request failed", isError = true)
        } catch (e: IOException) {
            message("Network problem${e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}", isError = true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", isError = true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", isError = true)
        } finally {
            if (showLoading) _loading.value = false
        }
    }

    /**
     * Expression body: returns the launched Job. The link is revoked by its id.
     */
    private fun revokeLink(
        link: ShareLink,
        showLoading: Boolean,
    ) = viewModelScope.launch {
        if (showLoading) {
            _loading.value = true
        }
        try {
            repository.revokeLink(link.id)
            message("Link revoked")
            // Both lists reload only after the revoke succeeds; a failure in either reload is
            // reported as an error even though the revoke itself went through.
            _links.value = repository.listLinks()
            // Refresh the grants list only when one is currently shown
            _grants.value?.first?.let { entityId ->
                _grants.value = entityId to repository.listGrants(entityId)
            }
        } catch (keyMissing: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (expired: SessionExpiredException) {
            expireSession(expired.message ?: "Your session ended")
        } catch (apiError: StrataApiException) {
            if (apiError.isUnauthorized) {
                expireSession(apiError.message ?: "Sign in again")
            } else {
                message(apiError.message ?: "Request failed", true)
            }
        } catch (ioError: IOException) {
            val detail = ioError.message?.takeIf { it.isNotBlank() }
            message(if (detail != null) "Network problem: $detail" else "Network problem", true)
        } catch (invalid: IllegalArgumentException) {
            message(invalid.message ?: "Invalid input", true)
        } catch (badState: IllegalStateException) {
            message(badState.message ?: "Something went wrong", true)
        } finally {
            if (showLoading) {
                _loading.value = false
            }
        }
    }

    /** Revokes a user's access to [path], then reloads the grants for that path. */
    private suspend fun revokeUserShareBlock(busy: Boolean, model: StrataViewModel, path: String, username: String) {
        if (busy) model._loading.value = true
        try {
            // Revoking a user's access uses the same shareWithUser endpoint, carrying a request
            // that ShareContract builds for revocation.
            val req = ShareContract.revokeUserShareRequest(path, username)
            model.repository.shareWithUser(req)
            model.message("Removed $username's access")
            // Reloads the grants for this path even if the sheet now shows another path, since the
            // path comes from the call and not from _grants.
            model._grants.value = path to model.repository.listGrants(path)
        } catch (e: KeyMissingException) {
            val who = model.session?.username ?: model.settings.lastUsername
            model.emit(UiEvent.KeyMissing(who))
        } catch (e: SessionExpiredException) {
            model.expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) model.expireSession(e.message ?: "Sign in again") else model.message(e.message ?: "Request failed", true)
        } catch (e: IOException) {
            model.message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
        } catch (e: IllegalArgumentException) {
            model.message(e.message ?: "Invalid input", true)
        } catch (e: IllegalStateException) {
            model.message(e.message ?: "Something went wrong", true)
        } finally {
            if (busy) model._loading.value = false
        }
    }

    /**
     * Grant the user named in [request] access to the file identified by
     * [ShareUserRequest.path].
     *
     * On success we emit a `message` and refresh that file's grant list. On
     * expiry we drop to sign-in. On any other failure we emit an error
     * `message`, except for [KeyMissingException], which emits a
     * [UiEvent.KeyMissing] prompt with the session username.
     *
     * [workingFlag] controls the screen-level `loading` spinner: when `true` it
     * flips `loading` on during the call and off in `finally`.
     *
     * [SessionExpiredException] and [StrataApiException] with
     * [StrataApiException.isUnauthorized] both funnel through [expireSession] to
     * the sign-in screen.
     */
    private suspend fun runShareWithUser(workingFlag: Boolean, request: ShareUserRequest) {
        if (workingFlag) _loading.value = true
        try {
            // The grant is sent first; the grants list is only reloaded if the grant succeeds.
            repository.shareWithUser(request)
            message("Shared with ${request.username}")
            // Re-read the file's grant list so the sheet shows the new grant.
            _grants.value = request.path to repository.listGrants(request.path)
        } catch (e: KeyMissingException) {
            // Prompt for the missing key, naming the signed-in or last-used account.
            val userForPrompt = session?.username ?: settings.lastUsername
            emit(UiEvent.KeyMissing(userForPrompt))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            // A 401 bounces to sign-in; other API errors stay on screen.
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
            else message(e.message ?: "Request failed", true)
        } catch (e: IOException) {
            message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", true)
        } finally {
            if (workingFlag) _loading.value = false
        }
    }

    // ── Vault artifact ────────────────────────────────────────────────────

    private suspend fun runBootstrapVault(passphrase: String, busy: Boolean) {
        if (busy) _loading.value = true
        try {
            // vault_id is read from the returned map and put into the message text.
            val bundle = repository.bootstrapVault(passphrase)
            emit(UiEvent.VaultArtifact(
                "Secure vault ${bundle["vault_id"] ?: ""} ready on this device"))
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(username = session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
            else message(e.message ?: "Request failed", isError = true)
        } catch (e: IOException) {
            message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" }
                ?: "Network problem", isError = true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", isError = true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", isError = true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    // ── File ops ──────────────────────────────────────────────────────────

    private suspend fun runCreateFolder(
        busy: Boolean,
        where: DriveLocation,
        clean: String,
    ) {
        if (busy) _loading.value = true
        try {
            // The new folder's path is built from where and the cleaned name, so it lands in the
            // folder captured when the dialog was confirmed.
            repository.createFolder(where.childPath(clean))
            message("Folder \"$clean\" created")
            // Replaces entries for where directly, without checking that where is still on screen.
            _entries.value = repository.listFiles(where)
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(username = session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
            else message(e.message ?: "Request failed", isError = true)
        } catch (e: IOException) {
            message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" }
                ?: "Network problem", isError = true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", isError = true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", isError = true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    // Creates an invite, refreshes the invite list and turns failures into UI messages or events.
    private suspend fun createInviteRun(
        busy: Boolean,
        recipientUsername: String,
        wrappedShareKey: String,
    ) {
        if (busy) {
            _loading.value = true
        }
        try {
            // Both fields are trimmed here, after createInvite checked them for blankness
            // untrimmed.
            val invite = repository.createInvite(
                recipientUsername.trim(),
                wrappedShareKey.trim(),
            )
            val inviteId = invite["invite_id"] ?: ""
            // Uses the server's recipient name when present, otherwise the username exactly as
            // typed.
            val to = invite["recipient_username"] ?: recipientUsername
            emit(UiEvent.VaultArtifact("Invite $inviteId ready for $to"))
            // The invite list reloads only after the invite has been created and reported.
            _invites.value = repository.listInvites()
        } catch (e: KeyMissingException) {
            val username = session?.username ?: settings.lastUsername
            emit(UiEvent.KeyMissing(username))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
            else message(e.message ?: "Request failed", true)
        } catch (e: IOException) {
            message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    /**
     * The suspended body of [StrataViewModel.createLink] — mint the link, emit the
     * result, then reload the list so the new entry appears.
     */
    private suspend fun createLinkRun(
        busy: Boolean,
        request: ShareLinkRequest,
    ) {
        if (busy) _loading.value = true
        try {
            // The response's link and its expiry and password flags come straight from the server.
            val response = repository.createLink(request)
            // A response without a link value is turned into a StrataApiException. The branch
            // below then handles it like any other API error, showing "The server sent no link"
            // unless the exception counts as unauthorized.
            val url = response.link?.let { repository.publicUrl(it) }
                ?: throw StrataApiException(200, null, "The server sent no link")
            emit(
                UiEvent.LinkCreated(
                    url = url,
                    expiresAt = response.expires_at,
                    passwordRequired = response.password_required,
                ),
            )
            // Refresh the list so the new link shows up.
            _links.value = repository.listLinks()
        } catch (e: KeyMissingException) {
            // Fall back to the last signed-in username when no session is held.
            emit(UiEvent.KeyMissing(username = session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
            else message(e.message ?: "Request failed", isError = true)
        } catch (e: IOException) {
            message("Network problem${e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}", isError = true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", isError = true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", isError = true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    /**
     * Fetches the signed-in user's account and publishes it to [_account].
     */
    private suspend fun loadAccountBody(showLoading: Boolean) {
        if (showLoading) _loading.value = true
        try {
            // The account is published first; a missing key is then signalled with the name the
            // server returned.
            val user = repository.me()
            _account.value = user
            // key_available false prompts for the key even though the request itself succeeded.
            if (!user.key_available) emit(UiEvent.KeyMissing(user.username))
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            // Non-auth API errors are dropped silently in this quiet load.
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
        } catch (e: IOException) {
            // Other failures are swallowed without notifying the user.
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalStateException) {
        } finally {
            if (showLoading) _loading.value = false
        }
    }

    /**
     * Loads the grants for [path] and publishes them, paired with the path, to [_grants].
     */
    private suspend fun loadGrantsBody(showLoading: Boolean, path: String) {
        if (showLoading) _loading.value = true
        try {
            // The path travels with the list, so a later revokeLink knows which path to reload.
            _grants.value = path to repository.listGrants(path)
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
        } catch (e: IOException) {
            // Other failures are swallowed without notifying the user.
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalStateException) {
        } finally {
            if (showLoading) _loading.value = false
        }
    }

    private suspend fun loadInvites(busy: Boolean) {
        if (busy) {
            _loading.value = true
        }
        try {
            // Replaces the list only on success.
            _invites.value = repository.listInvites()
        } catch (e: KeyMissingException) {
            val u = session?.username ?: settings.lastUsername
            emit(UiEvent.KeyMissing(u))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            // Only session problems are acted on; other failures are not shown to the user.
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
            else e.message
        } catch (e: IOException) {
            e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" }
        } catch (e: IllegalArgumentException) {
            e.message
        } catch (e: IllegalStateException) {
            e.message
        } finally {
            if (busy) {
                _loading.value = false
            }
        }
    }

    private suspend fun loadLinks(busy: Boolean) {
        if (busy) {
            _loading.value = true
        }
        try {
            // Replaces the list only on success; unlike the quiet loads, failures here are shown
            // as errors.
            _links.value = repository.listLinks()
        } catch (e: KeyMissingException) {
            val u = session?.username ?: settings.lastUsername
            emit(UiEvent.KeyMissing(u))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) {
                expireSession(e.message ?: "Sign in again")
            } else {
                message(e.message ?: "Request failed", true)
            }
        } catch (e: IOException) {
            message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", true)
        } finally {
            if (busy) {
                _loading.value = false
            }
        }
    }

    private suspend fun loadTrashRun(busy: Boolean) {
        if (busy) _loading.value = true
        try {
            // Same dashboard trash call that the purge, empty, delete and restore actions use to
            // reload the page.
            _trashPage.value = repository.dashboard().trash()
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized)
                expireSession(e.message ?: "Sign in again")
            else
                message(e.message ?: "Request failed", isError = true)
        } catch (e: IOException) {
            message("Network problem${e.message?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()}", isError = true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", isError = true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", isError = true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    // Only key and session problems are surfaced here; other failures are not shown to the user.
    private suspend fun loadUsageRun(busy: Boolean) {
        if (busy) _loading.value = true
        try {
            // A null usage reply gives a null _usage; otherwise DashboardJson converts the JSON
            // into StorageUsage.
            _usage.value = repository.dashboard().usage()
                ?.let { DashboardJson.usage(it) }
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized)
                expireSession(e.message ?: "Sign in again")
            else
                e.message
        } catch (e: IOException) {
            e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" }
        } catch (e: IllegalArgumentException) {
            e.message
        } catch (e: IllegalStateException) {
            e.message
        } finally {
            if (busy) _loading.value = false
        }
    }

    private suspend fun runLoadVersions(busy: Boolean, path: String) {
        if (busy) _loading.value = true
        try {
            // A null versions result is kept in the pair, so the UI still knows which path it
            // belongs to.
            _versions.value = path to repository.dashboard().versions(path)
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) {
                expireSession(e.message ?: "Sign in again")
            } else {
                message(e.message ?: "Request failed", isError = true)
            }
        } catch (e: IOException) {
            val d = e.message?.takeIf { it.isNotBlank() }
            message(if (d != null) "Network problem: $d" else "Network problem", isError = true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", isError = true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", isError = true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    private suspend fun runPreview(
        busy: Boolean,
        path: String,
        owner: String?,
        name: String,
    ) {
        if (busy) _loading.value = true
        try {
            // Downloads into the cache, then hands the result to the UI as a PreviewReady event
            // together with the name, path and owner.
            val plain = repository.downloadToCache(path, owner)
            emit(UiEvent.PreviewReady(name, plain, path, owner))
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) {
                expireSession(e.message ?: "Sign in again")
            } else {
                message(e.message ?: "Request failed", isError = true)
            }
        } catch (e: IOException) {
            val d = e.message?.takeIf { it.isNotBlank() }
            message(if (d != null) "Network problem: $d" else "Network problem", isError = true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", isError = true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", isError = true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    /** Reloads the entries at [where], reporting failures and whether the key needs unlocking. */
    private suspend fun runRefreshEntries(
        where: DriveLocation,
        busy: Boolean,
    ) {
        if (busy) _loading.value = true
        try {
            // Own files only: queued operations are replayed before the drive is listed. A missing
            // key is rethrown so the unlock can be prompted; any other failure is ignored so the
            // listing still runs.
            if (where.isOwn) {
                // Only a missing key escapes the runCatching below. Any other replay failure is
                // swallowed here and never reaches the catch blocks, including an expired session.
                runCatching { repository.replayQueuedOperations() }
                    .onFailure { if (it is KeyMissingException) throw it }
            }
            // Entries are replaced only after listFiles returns, so any failure leaves the previous
            // list showing, and only while `where` is still shown, so a late reply never lands under
            // another folder.
            val listed = repository.listFiles(where)
            // Uses equals on DriveLocation. For example, a listing of "a" that returns after the
            // user opened "b" is dropped, and the "b" listing fills entries when it arrives.
            if (where == _location.value) _entries.value = listed
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) {
                expireSession(e.message ?: "Sign in again")
            } else {
                message(e.message ?: "Request failed", isError = true)
            }
        } catch (e: IOException) {
            message(
                e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem",
                isError = true,
            )
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", isError = true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", isError = true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    /**
     * Restore one batch of trash rows. When the current trash page is not legacy and every item
     * has a trash id, the dashboard's id-based restore is used; otherwise each item is restored
     * through [StrataRepository.restoreFromTrash] by its trash path or name.
     */
    private suspend fun restoreFromTrashRun(busy: Boolean, items: List<TrashItem>) {
        if (busy) _loading.value = true
        try {
            val page = _trashPage.value
            val keyedIds = items.mapNotNull { it.trashId }
            // Same rule as purgeFromTrash: a loaded non-legacy page and a trash id on every item.
            // Otherwise the restore falls back to per-item calls.
            if (page != null && !page.legacy && keyedIds.size == items.size) {
                // Id-based restore; restored names that appear in the conflict list were renamed.
                val outcome = repository.dashboard().restoreFromTrash(keyedIds)
                // Conflicts are matched by the name they were given. For example, if "a.txt" came
                // back as "a (1).txt", and that name appears as a conflict's second element, it
                // gets the renamed message.
                val renamedSet = outcome.conflicts.map { it.second }.toSet()
                // One message is shown per restored item, so a batch of five posts five events in
                // a row.
                for ((_, finalName) in outcome.restored) {
                    message(
                        getApplication<Application>().getString(
                            if (renamedSet.contains(finalName)) {
                                R.string.dash_trash_restored_renamed
                            } else {
                                R.string.dash_trash_restored
                            },
                            finalName,
                        ),
                    )
                }
            } else {
                // Name-based restore, one item at a time.
                for (item in items) {
                    // Uses the item's trash path when it has one, otherwise its name.
                    val key = item.trashPath ?: item.name
                    repository.restoreFromTrash(key)
                }
                // One summary message for the whole batch, naming the root string instead of each
                // item.
                message(getApplication<Application>().getString(R.string.dash_trash_restored, getApplication<Application>().getString(R.string.dash_trash_root)))
            }
            // Reload the trash listing, then refresh the entries.
            _trashPage.value = repository.dashboard().trash()
            // Launches its own listing coroutine for the current location, so restored items
            // appear if the user is viewing where they landed.
            refreshEntries()
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
            else message(e.message ?: "Request failed", true)
        } catch (e: IOException) {
            message("Network problem" + (e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""), true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    private suspend fun restoreVersionRun(
        busy: Boolean,
        path: String,
        versionId: String,
        asCopy: Boolean,
    ) {
        if (busy) {
            _loading.value = true
        }
        try {
            // The dashboard call restores either in place or as a copy, depending on asCopy.
            val j = repository.dashboard().restoreVersion(path, versionId, asCopy)
            // The JSON path shown in the message can differ from the input, for example when a
            // copy was made; if it is missing, the original path is shown.
            val restored = j.get("path")?.takeIf { it.isJsonPrimitive }?.asString ?: path
            message(getApplication<Application>().getString(R.string.dash_versions_restored, restored))
            // Versions reload for the original path, not the restored one, so the open sheet keeps
            // showing the same file.
            _versions.value = path to repository.dashboard().versions(path)
            refreshEntries()
        } catch (e: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) expireSession(e.message ?: "Sign in again")
            else message(e.message ?: "Request failed", isError = true)
        } catch (e: IOException) {
            message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", isError = true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", isError = true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", isError = true)
        } finally {
            if (busy) _loading.value = false
        }
    }

    /**
     * Queues a trash operation for one entry, replays the queue and refreshes the listing.
     */
    private suspend fun trashEntry(busy: Boolean, path: String, name: String, where: DriveLocation) {
        if (busy) _loading.value = true
        try {
            // The trash is queued and then sent by replaying the queue, the same way uploads are
            // sent.
            repository.queuePathOperation("trash", path)
            repository.replayQueuedOperations()
            message("$name moved to trash")
            // Relists where without the location check runRefreshEntries uses; a failure before
            // this point leaves entries unchanged.
            _entries.value = repository.listFiles(where)
        } catch (_: KeyMissingException) {
            emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
        } catch (e: SessionExpiredException) {
            expireSession(e.message ?: "Your session ended")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) {
                expireSession(e.message ?: "Sign in again")
            } else {
                message(e.message ?: "Request failed", isError = true)
            }
        } catch (e: IOException) {
            message(e.message?.takeIf { it.isNotBlank() }?.let { "Network problem: $it" } ?: "Network problem", isError = true)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "Invalid input", isError = true)
        } catch (e: IllegalStateException) {
            message(e.message ?: "Something went wrong", isError = true)
        } finally {
            if (busy) _loading.value = false
        }
    }
}
