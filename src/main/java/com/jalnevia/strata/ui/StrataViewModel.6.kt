package com.jalnevia.strata.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.data.FileVersions
import com.jalnevia.strata.data.LoginRequest
import com.jalnevia.strata.data.MeUser
import com.jalnevia.strata.data.RuneIdAuthorization
import com.jalnevia.strata.data.SessionBundle
import com.jalnevia.strata.data.SessionRepository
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
import com.jalnevia.strata.work.VaultSyncWorker
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Holds the signed-in session, the current location and the loaded listings.
 * When the session expires the UI returns to sign-in with the reason intact.
 */
class StrataViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = StrataRepository(application)

    private val _auth = MutableLiveData<AuthState>()
    val auth: LiveData<AuthState> = _auth

    private val _location = MutableLiveData(DriveLocation())
    val location: LiveData<DriveLocation> = _location

    private val _entries = MutableLiveData<List<FileItem>>(emptyList())
    val entries: LiveData<List<FileItem>> = _entries

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _account = MutableLiveData<MeUser?>(null)
    val account: LiveData<MeUser?> = _account

    private val _sharedWithMe = MutableLiveData<List<SharedItem>?>(null)
    val sharedWithMe: LiveData<List<SharedItem>?> = _sharedWithMe

    private val _links = MutableLiveData<List<ShareLink>?>(null)
    val links: LiveData<List<ShareLink>?> = _links

    private val _trash = MutableLiveData<List<FileItem>?>(null)
    val trash: LiveData<List<FileItem>?> = _trash

    private val _trashPage = MutableLiveData<TrashPage?>(null)
    val trashPage: LiveData<TrashPage?> = _trashPage

    private val _versions = MutableLiveData<Pair<String, FileVersions>?>(null)
    val versions: LiveData<Pair<String, FileVersions>?> = _versions

    private val _usage = MutableLiveData<StorageUsage?>(null)
    val usage: LiveData<StorageUsage?> = _usage

    private val _grants = MutableLiveData<Pair<String, List<ShareGrant>>?>(null)
    val grants: LiveData<Pair<String, List<ShareGrant>>?> = _grants

    private val _policy = MutableLiveData<SharingPolicy?>(null)
    val policy: LiveData<SharingPolicy?> = _policy

    private val _invites = MutableLiveData<List<Map<String, Any?>>>(emptyList())
    val invites: LiveData<List<Map<String, Any?>>> = _invites

    private val _events = MutableLiveData<Event<UiEvent>>()
    val events: LiveData<Event<UiEvent>> = _events

    private var session: SessionBundle? = null
    private var updateChecked = false

    /**
     * The `settings` getter is read here although it is declared below. It has no backing field
     * and only reads `repository`, so `repository` must stay declared above this block.
     */
    init {
        val bundle = repository.currentSession()
        session = bundle
        if (bundle != null) {
            _auth.value = AuthState.SignedIn(bundle)
            onSignedIn()
        } else {
            _auth.value = AuthState.SignedOut(settings.lastUsername)
        }
    }

    val settings: AppSettings get() = repository.getAppSettings()

    val currentSession: SessionBundle? get() = session

    val isSignedIn: Boolean get() = session != null

    fun refreshSignInPrefill() {
        val current = _auth.value
        // Only a signed-out state gets the new prefill. `copy` keeps any reason already shown, and
        // Busy or SignedIn states are left alone.
        if (current is AuthState.SignedOut) _auth.value = current.copy(prefillUsername = settings.lastUsername)
    }

    private fun emit(event: UiEvent) { _events.value = Event(event) }

    fun message(text: String, isError: Boolean = false) = emit(UiEvent.Message(text, isError))

    /**
     * Run [block] in a coroutine tied to the ViewModel, surfacing errors in-UI
     * instead of crashing. An expired session returns to the sign-in screen;
     * other errors go to [onError].
     */
    private inline fun run(
        showBusy: Boolean = true,
        crossinline onError: (String) -> Unit = { message(it, true) },
        crossinline block: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            if (showBusy) _loading.value = true
            try {
                block()
            } catch (e: StrataApiException) {
                // An expired session is handled here rather than in `onError`, so silent
                // background loads still return to sign-in.
                if (e.isSessionExpired) {
                    expireSession(e.message ?: "Your session has expired. Sign in again.")
                } else {
                    onError(e.message ?: "Request failed")
                }
            } catch (e: Exception) {
                onError(e.message ?: "Something went wrong. Please try again.")
            } finally {
                if (showBusy) _loading.value = false
            }
        }
    }

    /** Clears the expired session and returns to sign-in, keeping the reason. */
    private fun expireSession(reason: String) {
        // The username is captured before the session is cleared so sign-in can prefill it. It
        // falls back to the last used name.
        val username = session?.username ?: settings.lastUsername
        repository.clearSession()
        session = null
        // The documents provider is notified after `session` is null, so the roots it rebuilds
        // reflect the signed-out state.
        StrataDocumentsProvider.notifyRootsChanged(getApplication())
        // Lists are cleared before switching to SignedOut so the sign-in screen never sits over
        // another account's data.
        clearLists()
        _auth.value = AuthState.SignedOut(username, reason)
        emit(UiEvent.SessionExpired(reason))
    }

    private fun clearLists() {
        _entries.value = emptyList()
        _account.value = null
        _sharedWithMe.value = null
        _links.value = null
        _trash.value = null
        _trashPage.value = null
        _versions.value = null
        _usage.value = null
        _grants.value = null
        // `invites` is a non-null list, so it resets to empty rather than null like the other
        // lists.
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
        // Blank credentials never reach the server. The typed username is kept in the error state.
        if (username.isBlank() || password.isBlank()) {
            _auth.value = AuthState.SignedOut(username, "Enter your email or username and password")
            return
        }
        _auth.value = AuthState.Busy("Signing in\u2026")
        viewModelScope.launch {
            try {
                val request = LoginRequest(username, password, mfaCode, backupCode)
                completeSignIn(repository.login(baseUrl, request))
            } catch (e: Exception) {
                // Any failure, including a wrong MFA or backup code, returns to sign-in with the
                // username kept.
                _auth.value = AuthState.SignedOut(username, e.message ?: "Sign-in failed")
            }
        }
    }

    /** Begin the browser Rune ID flow and return the URI the UI should open. */
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun startRuneId(baseUrl: String): Uri =
        RuneIdAuthorization(SessionRepository(getApplication())).start(baseUrl)

    /** Complete an OS-delivered Rune ID callback and establish a Strata session. */
    fun finishRuneId(uri: Uri) {
        _auth.value = AuthState.Busy("Verifying Rune ID\u2026")
        viewModelScope.launch {
            try {
                val authorization = RuneIdAuthorization(SessionRepository(getApplication()))
                val (baseUrl, request) = authorization.finish(uri)
                completeSignIn(repository.login(baseUrl, request))
            } catch (e: StrataApiException) {
                // There is no typed username in this flow, so the last used name is prefilled
                // instead.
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
        session = bundle
        _auth.value = AuthState.SignedIn(bundle)
        onSignedIn()
    }

    private fun onSignedIn() {
        StrataDocumentsProvider.notifyRootsChanged(getApplication())
        // The location is reset before `refreshEntries`, which reads `_location`. Otherwise a new
        // sign-in could list a folder from the previous account.
        _location.value = DriveLocation()
        scheduleBackgroundSync()
        loadAccount()
        refreshEntries()
        loadPolicy()
        checkForUpdate()
    }

    fun signOut() {
        _auth.value = AuthState.Busy("Signing out\u2026")
        viewModelScope.launch {
            // Logout runs while `session` is still set. The local state is cleared whether it
            // succeeds or not.
            runCatching { repository.logout() } // best-effort; failures are ignored
            val username = session?.username ?: settings.lastUsername
            session = null
            StrataDocumentsProvider.notifyRootsChanged(getApplication())
            clearLists()
            _auth.value = AuthState.SignedOut(prefillUsername = username)
        }
    }

    // ---------- Drive browsing ----------

    fun refreshEntries() {
        val loc = _location.value ?: DriveLocation()
        // This reads the location once, before launching, so a later navigation does not change
        // which folder this call lists.
        run { _entries.value = repository.list(loc) }
    }

    fun open(location: DriveLocation) {
        _location.value = location
        // The old listing is cleared first so it is never shown under the new location while the
        // request runs.
        _entries.value = emptyList()
        refreshEntries()
    }

    fun openFolder(item: FileItem) {
        val loc = _location.value ?: DriveLocation()
        open(loc.child(item.name))
    }

    fun openShared(item: SharedItem) {
        val loc = DriveLocation(
            path = item.path,
            owner = item.owner,
            // Prefer the display name when present; fall back to the raw owner.
            ownerDisplay = item.owner_display ?: item.owner,
        )
        // Folders open as a browsable location in the owner's drive, and files go straight to
        // preview.
        if (item.is_dir) open(loc) else preview(item.path, item.owner)
    }

    /** Returns true if it navigated up (so the activity can consume Back). */
    fun goUp(): Boolean {
        // Returning false at your own root lets the activity handle Back itself.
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
        val loc = _location.value ?: DriveLocation()
        val clean = name.trim()
        // The name is trimmed first. For example, "  notes " becomes "notes", while "a/b", "..",
        // or only spaces are rejected before any request is made.
        if (clean.isEmpty() || clean.contains('/') || clean.contains('\\') || clean == "." || clean == "..") {
            message("Folder names cannot be empty or contain slashes", true); return
        }
        run {
            repository.createFolder(loc, clean)
            // `refreshEntries` launches its own coroutine with its own error handling, so a failed
            // reload does not undo the create.
            refreshEntries()
        }
    }

    fun rename(path: String, newName: String) {
        val loc = _location.value ?: DriveLocation()
        val clean = newName.trim()
        // These are the same rules as for folder names. `path` is sent as given, and only the new
        // name is checked.
        if (clean.isEmpty() || clean.contains('/') || clean.contains('\\') || clean == "." || clean == "..") {
            message("Names cannot be empty or contain slashes", true); return
        }
        run {
            repository.rename(loc, path, clean)
            refreshEntries()
        }
    }

    /** Uploads one or many picked files into the current folder. */
    fun upload(sourceUris: List<Uri>) {
        if (sourceUris.isEmpty()) return
        val loc = _location.value ?: DriveLocation()
        // Uploads are refused in a shared drive. `isOwn` must be true for the current location.
        if (!loc.isOwn) { message("Uploads go to your own drive; open it first", true); return }
        // Names are resolved before launching. For example, one file gives "Uploaded report.pdf"
        // and three give "Uploaded 3 files".
        val names = sourceUris.map { repository.displayNameForUri(it) }
        val summary = if (names.size == 1) names.first() else "${names.size} files"
        run {
            repository.upload(loc, sourceUris)
            message("Uploaded $summary")
            refreshEntries()
        }
    }

    fun trash(path: String, name: String) {
        val loc = _location.value ?: DriveLocation()
        run {
            repository.trash(loc, path)
            message("Moved $name to trash")
            refreshEntries()
        }
    }

    fun preview(path: String, owner: String?) {
        val name = path.substringAfterLast('/')
        run {
            val file = repository.fetchForPreview(path, owner)
            emit(UiEvent.Preview(name, file))
        }
    }

    fun loadPolicy(force: Boolean = false) {
        // Policy, account, usage, grants and invites load quietly. Errors are dropped and the busy
        // indicator is untouched, but an expired session still signs out.
        run(showBusy = false, onError = {}) { _policy.value = repository.sharingPolicy(force) }
    }

    fun publicUrl(link: ShareLink): String = repository.publicUrl(link.link)

    /** Checks the server's downloads manifest for a newer version. */
    fun checkForUpdate(force: Boolean = false) {
        // A policy-required update is checked even when update checks are turned off.
        val config = ClientConfigStore.current(getApplication())
        val forcedByPolicy = ClientPolicy.updateRequired(config, "1.7.0")
        // `&&` binds tighter than `||`. Without `force`, the check is skipped if one already ran
        // or if checks are off and policy does not require one. A required update ignores the
        // user's opt-out.
        if (!force && (updateChecked || !settings.updateChecksEnabled && !forcedByPolicy)) return
        // This is set before the fetch starts, so later calls with `force` false skip the check
        // for the rest of this ViewModel's life, even if the fetch fails.
        updateChecked = true
        val base = session?.baseUrl ?: settings.serverUrl
        viewModelScope.launch {
            val manifest = repository.fetchDownloadsManifest(base)
            val decision = UpdateContract
                .evaluate(manifest, base, 14, "1.7.0")
                ?.let { if (forcedByPolicy) it.copy(required = true) else it }
            when {
                // The first matching branch wins. A decision is shown when the check was forced,
                // required by policy, or allowed by the user's prompt settings. Otherwise
                // automatic checks stay silent.
                decision != null && (
                        force || forcedByPolicy || settings.mayPromptForUpdate(decision)
                    ) ->
                    emit(UiEvent.UpdateAvailable(decision))
                // This branch covers policy requiring a newer version when no published update was
                // found.
                forcedByPolicy && decision == null ->
                    // Below the required version and no update is published: say so.
                    message(
                        "This version is no longer supported by your Strata " +
                            "server. Please update.",
                        isError = true,
                    )
                // This branch is only reached when nothing was shown above. It reports the outcome
                // of a check the user asked for.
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
        // Both fields are checked for blanks before any request is sent.
        if (recipientUsername.isBlank() || wrappedShareKey.isBlank()) {
            message("Recipient and wrapped share key are required", true); return
        }
        run {
            repository.createInvite(recipientUsername, wrappedShareKey)
            message("Invite created")
            loadInvites()
        }
    }

    private fun scheduleBackgroundSync() {
        val request = PeriodicWorkRequest.Builder(VaultSyncWorker::class.java, 15, TimeUnit.MINUTES)
            .build()
        // A unique name with UPDATE means repeated sign-ins replace the periodic sync instead of
        // stacking copies. Fifteen minutes is WorkManager's minimum periodic interval.
        WorkManager.getInstance(getApplication()).enqueueUniquePeriodicWork(
            "strata_vault_sync", ExistingPeriodicWorkPolicy.UPDATE, request,
        )
    }

    // ---------- Account / sharing ----------

    fun loadAccount() {
        run(showBusy = false, onError = {}) { _account.value = repository.me() }
    }

    fun deleteForever(path: String, name: String, fromTrash: Boolean) {
        run {
            repository.deleteForever(path, fromTrash)
            message("Deleted $name")
            // After a delete, the view it came from is reloaded: the trash list or the current
            // folder.
            if (fromTrash) loadTrash() else refreshEntries()
        }
    }

    fun restore(name: String) {
        run {
            repository.restore(name)
            message("Restored $name")
            loadTrash()
        }
    }

    fun loadTrash() {
        run { _trash.value = repository.listTrash() }
    }

    fun restoreFromTrash(items: List<TrashItem>) {
        run {
            repository.restoreFromTrash(items)
            loadTrash()
        }
    }

    fun purgeFromTrash(items: List<TrashItem>) {
        run {
            repository.purgeFromTrash(items)
            loadTrash()
        }
    }

    /** Permanently delete every trashed item. */
    fun emptyTrash() {
        run {
            repository.emptyTrash()
            loadTrash()
        }
    }

    fun loadVersions(path: String) {
        // The path is paired with the result so an observer can tell which file the versions
        // belong to.
        run { _versions.value = path to repository.versions(path) }
    }

    fun restoreVersion(path: String, versionId: String, asCopy: Boolean) {
        run {
            repository.restoreVersion(path, versionId, asCopy)
            loadVersions(path)
            refreshEntries()
        }
    }

    fun loadUsage() {
        run(showBusy = false, onError = {}) { _usage.value = repository.usage() }
    }

    fun download(path: String, owner: String?) {
        run {
            val saved = repository.download(path, owner)
            message("Saved $saved")
        }
    }

    fun loadSharedWithMe() {
        run { _sharedWithMe.value = repository.sharedWithMe() }
    }

    fun loadLinks() {
        run { _links.value = repository.links() }
    }

    fun loadGrants(path: String) {
        // The path is paired with the grants for the same reason. `revokeUserShare` reloads the
        // same path.
        run(showBusy = false, onError = {}) { _grants.value = path to repository.grants(path) }
    }

    fun createLink(request: ShareLinkRequest) {
        run {
            repository.createLink(request)
            loadLinks()
        }
    }

    fun revokeLink(link: ShareLink) {
        run {
            repository.revokeLink(link)
            loadLinks()
        }
    }

    fun shareWithUser(request: ShareUserRequest) {
        run {
            repository.shareWithUser(request)
            message("Shared")
        }
    }

    fun revokeUserShare(path: String, username: String) {
        run {
            repository.revokeUserShare(path, username)
            loadGrants(path)
        }
    }

    fun bootstrapVault(passphrase: String) {
        run {
            repository.bootstrapVault(passphrase)
            message("Vault ready")
        }
    }

    fun publishSnapshot(sourceUri: Uri) {
        run {
            repository.publishSnapshot(sourceUri)
            message("Snapshot published")
        }
    }

    fun loadInvites() {
        run(showBusy = false, onError = {}) { _invites.value = repository.invites() }
    }

}
