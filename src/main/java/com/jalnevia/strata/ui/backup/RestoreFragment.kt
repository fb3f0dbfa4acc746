/*
 * Drives a three-step restore screen: pick a device, then one of its snapshots, then the sets to
 * restore, with the list rows switching between those steps as the `device` field is set or
 * cleared. Before `RestoreWork` is scheduled, the chosen sets pass through a chain of folder
 * pickers, a storage permission request, a contacts-account choice and a permission request, each
 * handing control on through stored pending state. The same screen watches that work through
 * WorkManager and turns a finished run into a summary dialog and action rows. On destinations
 * whose server supports it, it can also start a copy of a snapshot on the server, remember that
 * job in shared preferences and re-attach to it when the screen is shown again.
 */
package com.jalnevia.strata.ui.backup

import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Intent
import android.content.SyncAdapterType
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.format.DateUtils
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.backup.BackupSets
import com.jalnevia.strata.backup.BackupStatusSurfaces
import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.DeviceRecord
import com.jalnevia.strata.backup.OpenableFile
import com.jalnevia.strata.backup.RestoreResult
import com.jalnevia.strata.backup.SnapshotIds
import com.jalnevia.strata.backup.SnapshotSummary
import com.jalnevia.strata.backup.WhatsAppPreset
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.nativebridge.CallLogPermissions
import com.jalnevia.strata.restore.RestorePermissions
import com.jalnevia.strata.restore.RestoreRequest
import com.jalnevia.strata.restore.RestoreTargets
import com.jalnevia.strata.restore.RestoreWork
import com.jalnevia.strata.util.Format
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Restore wizard: **device → snapshot → sets**. Folder sets land in the folder the user picks
 * with the SAF document-tree picker; WhatsApp sets get a folder picked for each of them. The
 * restore itself is scheduled and run by [RestoreWork].
 */
class RestoreFragment : BackupListFragment() {

    // The folder picker's result arrives asynchronously, so the choice (which snapshot and which
    // sets) has to survive until the user comes back with a folder.
    private var pendingRestore: Pair<SnapshotSummary, Set<String>>? = null
    /**
     * The snapshot, every chosen set, and the WhatsApp folder URIs resolved so far, kept while the
     * picker for the next WhatsApp set is open.
     */
    private var pendingWhatsApp: Triple<SnapshotSummary, Set<String>, Map<String, Uri>>? = null
    /**
     * The WhatsApp variant whose folder the open picker is choosing; its set becomes the key for
     * the URI that comes back.
     */
    private var pendingVariant: WhatsAppPreset.Variant? = null
    /**
     * The pending choice is cleared before the null check, so a cancelled picker (null uri) drops
     * the restore and a later result cannot reuse a stale selection. A picked folder is persisted
     * and passed as the tree, together with the WhatsApp URIs that `resolveWhatsApp` stored in
     * `directUris`.
     */
    private val treePicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val (snapshot, sets) = pendingRestore ?: return@registerForActivityResult
        pendingRestore = null
        if (uri == null) return@registerForActivityResult
        persist(uri)
        start(snapshot, sets, uri, directUris)
    }

    /**
     * Both pending fields must be present for a result to count. The picked folder is added under
     * the variant's set, and `resolveWhatsApp` runs again to handle the next unresolved set or
     * move on.
     */
    private val whatsappPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val (snapshot, sets, direct) = pendingWhatsApp ?: return@registerForActivityResult
        val variant = pendingVariant ?: return@registerForActivityResult
        pendingWhatsApp = null
        pendingVariant = null
        if (uri == null) return@registerForActivityResult
        persist(uri)
        resolveWhatsApp(snapshot, sets, direct + (variant.set to uri))
    }

    // Holds the set's resolved WhatsApp targets until the user comes back with the folder.
    private var directUris: Map<String, Uri> = emptyMap()

    /**
     * Runs the deferred start only on a grant. On a denial the restore is dropped and only a
     * snackbar is shown.
     */
    private val storagePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val proceed = pendingStart ?: return@registerForActivityResult
        pendingStart = null
        if (granted) proceed() else BackupUi.snack(this, getString(R.string.permission_storage_needed))
    }

    /**
     * The step chain that `start` holds back while the pre-Android-10 storage permission is asked
     * for.
     */
    private var pendingStart: (() -> Unit)? = null

    // Runs once the restore permission sheet returns, whatever was granted.
    internal var pendingRun: (() -> Unit)? = null

    /**
     * Runs the stored continuation whatever the permission results were. It is cleared before
     * running, so a repeated callback does nothing.
     */
    internal val restorePermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val run = pendingRun ?: return@registerForActivityResult
        pendingRun = null
        run()
    }

    override val titleRes: Int = R.string.backup_restore
    override val emptyTitleRes: Int = R.string.backup_restore_empty_title
    override val emptyBodyRes: Int = R.string.backup_restore_empty_body
    /**
     * One adapter serves all three steps and the result actions; each render replaces its rows
     * through `submit`.
     */
    private val adapter = BackupRowAdapter(OnRowHandler(this))

    override fun adapter(): RecyclerView.Adapter<*> = adapter

    /**
     * Resolved from the fragment argument in `onViewCreated`; `reload` and `start` do nothing
     * while it is null.
     */
    private var config: DestinationConfig? = null
    /**
     * Null while the device list is showing. Once a device is picked, it routes row taps and
     * LiveData updates to the snapshot step.
     */
    private var device: DeviceRecord? = null
    /**
     * Entered through the unlock dialog and passed to every later device load.
     */
    private var passphrase: String? = null

    /**
     * `config` is looked up before `super.onViewCreated`, so it is already set while the base
     * class sets up the view. A missing argument becomes an empty id.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val vm = vm
        config = vm.destination(requireArguments().getString(ARG_DESTINATION).orEmpty())
        super.onViewCreated(view, savedInstanceState)
        toolbar.subtitle = config?.label
        // The two observers are gated on `device`, so only the current step's data redraws the
        // list.
        vm.devices.observe(viewLifecycleOwner) { devices ->
            if (device == null) renderDevices(devices)
        }
        vm.snapshots.observe(viewLifecycleOwner) { snapshots ->
            if (device != null) renderSnapshots(snapshots)
        }
        // Restore work is unique per destination. Only the last `WorkInfo` for that name drives
        // the summary.
        WorkManager.getInstance(requireContext())
            .getWorkInfosForUniqueWorkLiveData(RestoreWork.uniqueName(requireArguments().getString(ARG_DESTINATION).orEmpty()))
            .observe(viewLifecycleOwner) { infos -> renderWork(infos.lastOrNull()) }

        // Server copy-to-Drive: offered only where the server reports it can run one.
        if (config?.isStrata == true) {
            // Any IO failure leaves the copy button hidden. Cancellation is rethrown so the
            // coroutine stops with the view instead of being treated as "not supported".
            viewLifecycleOwner.lifecycleScope.launch {
                restoreToDrive = try {
                    StrataRepository(requireContext().applicationContext).serverFeatures().restoreToDrive
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IOException) {
                    false
                }
            }
            // Re-attach to a copy still running on the server rather than start a second one.
            savedCopy()?.let { (id, path) -> followCopy(id, path) }
        }
    }

    // Offer "Copy to Drive" from the set picker only when the server allows it.
    private var restoreToDrive = false

    /** Watches the copy running on the server; cancelled with the view. */
    private var copyJob: Job? = null

    /** The snackbar that carries the copy's progress and its cancel button. */
    private var copyBar: Snackbar? = null

    /**
     * Shares the "strata_ui" preferences file with `markShown`; the keys are kept apart by their
     * prefixes.
     */
    private fun copyPrefs() = requireContext().getSharedPreferences("strata_ui", android.content.Context.MODE_PRIVATE)

    /**
     * One key per destination, so copies from different destinations are remembered separately.
     */
    private fun copyKey() = "v14_copy_job_${requireArguments().getString(ARG_DESTINATION).orEmpty()}"

    /** The server job we started, if the app was closed mid-copy. Re-attach instead of re-sending. */
    private fun savedCopy(): Pair<String, String>? {
        // The stored value is "jobId\npath". For "abc\nfolder/x" this returns ("abc", "folder/x").
        // A value with no newline keeps the whole string as the id and an empty path, and a blank
        // id counts as nothing saved.
        val raw = copyPrefs().getString(copyKey(), null) ?: return null
        val id = raw.substringBefore('\n').takeIf { it.isNotBlank() } ?: return null
        return id to raw.substringAfter('\n', "")
    }

    /**
     * A null job id deletes the entry, so the next `savedCopy` finds nothing to re-attach to.
     */
    private fun saveCopy(jobId: String?, path: String) {
        val prefs = copyPrefs().edit()
        if (jobId == null) prefs.remove(copyKey()) else prefs.putString(copyKey(), "$jobId\n$path")
        prefs.apply()
    }

    /**
     * An empty selection ends here without a dialog. `CopyToDrive.selection` turns the chosen and
     * available sets into the list that is sent to the server.
     */
    private fun confirmCopy(snapshot: SnapshotSummary, chosen: Set<String>, available: List<String>) {
        if (chosen.isEmpty()) return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.v14_copy_title)
            .setMessage(R.string.v14_copy_body)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.v14_copy_to_drive) { _, _ ->
                startCopy(snapshot, CopyToDrive.selection(chosen, available))
            }
            .show()
    }

    /**
     * The application context is captured before launching, so the IO call does not hold the
     * fragment's context.
     */
    private fun startCopy(snapshot: SnapshotSummary, sets: List<String>) {
        val app = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The job is saved before it is followed. If the app closes right after the server
                // accepts the copy, the next `onViewCreated` can still re-attach.
                val start = withContext(Dispatchers.IO) { startCopyRestore(app, snapshot, sets) }
                saveCopy(start.jobId, start.path)
                followCopy(start.jobId, start.path)
            } catch (e: CancellationException) {
                throw e
            } catch (e: StrataApiException) {
                // A 404 without the server's own not_found code means copying is unavailable.
                val message = if (e.httpStatus == 404 && e.code != "not_found") {
                    getString(R.string.v14_copy_unavailable)
                } else {
                    e.message ?: getString(R.string.v14_copy_unavailable)
                }
                BackupUi.snack(this@RestoreFragment, message)
            } catch (e: IOException) {
                BackupUi.snack(this@RestoreFragment, getString(R.string.v14_copy_failed, e.message ?: e.javaClass.simpleName))
            }
        }
    }

    /** The copy runs on the server, not here; this only watches it and offers to cancel it. */
    private fun followCopy(jobId: String, path: String) {
        // Only one watcher runs at a time. Following a new job first stops the watcher of the
        // previous one.
        copyJob?.cancel()
        val app = requireContext().applicationContext
        // Indefinite, so the cancel action stays reachable while the copy runs.
        val bar = (copyBar ?: Snackbar.make(requireView(), getString(R.string.v14_copy_progress_unknown), Snackbar.LENGTH_INDEFINITE)
            .also { copyBar = it })
            .setAction(R.string.v14_copy_cancel) { cancelCopy(jobId) }
        bar.show()
        // The call is qualified so it names the package-level `followCopy`, not this two-argument
        // member. That function receives the bar and the job id to report progress on.
        this.copyJob = viewLifecycleOwner.lifecycleScope.launch {
            com.jalnevia.strata.ui.backup.followCopy(this@RestoreFragment, app, path, bar, jobId)
        }
    }

    /**
     * Closes the progress bar. `clear` decides whether the saved job is forgotten. A null message
     * leaves the summary empty and shows no snackbar.
     */
    internal fun endCopy(message: String?, clear: Boolean) {
        copyBar?.dismiss()
        copyBar = null
        if (clear) saveCopy(null, "")
        setSummary(message)
        message?.let { BackupUi.snack(this, it) }
    }

    /** Asks the server to stop the copy. */
    private fun cancelCopy(jobId: String) {
        // Only sends the stop request. A successful cancel shows nothing here, and only an IO
        // failure is reported.
        val app = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { cancelCopyJob(app, jobId) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                BackupUi.snack(this@RestoreFragment, getString(R.string.v14_copy_failed, e.message ?: e.javaClass.simpleName))
            }
        }
    }

    /**
     * The dialog's open-folder button does nothing unless the host activity is a `StrataActivity`.
     */
    internal fun showCopyDone(path: String) {
        setSummary(getString(R.string.v14_copy_done, path))
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.v14_copy_title)
            .setMessage(getString(R.string.v14_copy_done, path))
            .setNegativeButton(android.R.string.ok, null)
            .setPositiveButton(R.string.v14_copy_open_folder) { _, _ ->
                (activity as? StrataActivity)?.openDriveFolder(path)
            }
            .show()
    }

    /**
     * Maps WorkManager states to the summary line. States not listed leave it unchanged.
     */
    private fun renderWork(info: WorkInfo?) {
        if (info == null) return
        when (info.state) {
            WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED ->
                setSummary(getString(R.string.restore_waiting))
            // Uses the notification's wording for a set, so the screen and the shade agree.
            WorkInfo.State.RUNNING -> {
                // Missing progress data shows the generic running text. When a set is reported,
                // the per-set counts are shown; otherwise the run-wide file counts are shown.
                val p = RestoreWork.progressOf(info)
                setSummary(
                    when {
                        p == null -> getString(R.string.backup_restore_running)
                        p.set != null -> getString(
                            R.string.restore_notification_set,
                            BackupSets.label(p.set),
                            p.setFilesDone,
                            p.setFilesTotal,
                            Format.size(p.bytesDone),
                            Format.size(p.bytesTotal),
                        )
                        else -> getString(
                            R.string.backup_restore_progress,
                            p.filesDone,
                            p.filesTotal,
                            Format.size(p.bytesDone),
                            Format.size(p.bytesTotal),
                        )
                    },
                )
            }
            WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED -> {
                // A finished run is reported only once, however often the LiveData redelivers it.
                if (!markShown(info)) return
                if (info.state == WorkInfo.State.SUCCEEDED) {
                    showResult(RestoreWork.resultOf(info.outputData))
                } else {
                    // Falls back to the generic title when the worker left no "failure" text in
                    // its output.
                    val message = info.outputData.getString("failure") ?: getString(R.string.restore_failed_title)
                    setSummary(message)
                    BackupUi.snack(this, message)
                }
            }
            // Cancellation only updates the summary, with no dialog or snackbar.
            WorkInfo.State.CANCELLED -> setSummary(getString(R.string.restore_cancelled))
            else -> Unit
        }
    }

    /** A finished run reappears on every observe, including every screen re-entry. */
    private fun markShown(info: WorkInfo): Boolean {
        // The last reported work id is stored per destination. For example, id X is shown and
        // stored on the first delivery; when X arrives again after re-entering the screen, the ids
        // match and false is returned. The next run's new id is shown again.
        val prefs = requireContext().getSharedPreferences("strata_ui", android.content.Context.MODE_PRIVATE)
        val key = "restore_shown_${requireArguments().getString(ARG_DESTINATION).orEmpty()}"
        if (prefs.getString(key, null) == info.id.toString()) return false
        prefs.edit().putString(key, info.id.toString()).apply()
        return true
    }

    /**
     * Any message mentioning "passphrase", in any case, is treated as a request to unlock and
     * opens the passphrase dialog with that text.
     */
    override fun onMessage(text: String) {
        if (text.contains("passphrase", ignoreCase = true)) askPassphrase(text) else BackupUi.snack(this, text)
    }

    /**
     * Always returns to the device step, because clearing `device` hands the list back to the
     * devices observer.
     */
    override fun reload() {
        val config = this.config ?: return
        device = null
        vm.loadDevices(config, passphrase)
    }

    private fun renderDevices(devices: List<DeviceRecord>?) {
        // A null list means nothing loaded, so the empty state is shown; an empty list still gets
        // the pick-a-device summary.
        if (devices == null) {
            showList(hasData = false, empty = true)
            return
        }
        setSummary(getString(R.string.backup_restore_pick_device))
        val ownDeviceId = vm.deviceId()
        adapter.submit(
            devices.map { device ->
                val seen = device.lastSnapshot?.let { SnapshotIds.parseIso(it.finishedAt ?: it.startedAt) }
                    ?.let { DateUtils.getRelativeTimeSpanString(it).toString() }
                    ?: getString(R.string.backup_never)
                // The row key is the device id, which `onRow` matches against the loaded devices.
                // This phone's own record gets a distinct title.
                BackupRow(
                    device.deviceId,
                    if (device.deviceId == ownDeviceId) getString(R.string.backup_this_device, device.name) else device.name,
                    listOf(
                        device.model,
                        resources.getQuantityString(R.plurals.backup_snapshot_count, device.snapshotCount, device.snapshotCount),
                        seen,
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                )
            },
        )
        showList(hasData = true, empty = devices.isEmpty())
    }

    /**
     * Only the local watcher and its bar stop here. The saved job id stays, so the next view
     * re-attaches through `savedCopy`.
     */
    override fun onDestroyView() {
        copyJob?.cancel()
        copyBar?.dismiss()
        copyBar = null
        super.onDestroyView()
    }

    private fun renderSnapshots(snapshots: List<SnapshotSummary>?) {
        // Ignores updates while no device is chosen.
        val device = device ?: return
        toolbar.subtitle = "${config?.label} · ${device.name}"
        val quota = BackupStatusSurfaces.quota(requireContext())
        // The note under the prompt depends on the stored quota and on whether this is a Strata
        // destination.
        val note = SnapshotRows.note(quota, config?.isStrata == true).resolve(requireContext())
        setSummary("${getString(R.string.backup_restore_pick_snapshot)}\n$note")
        val list = snapshots.orEmpty()
        // The status names the restore of each snapshot, not its backup.
        adapter.submit(
            list.map { snapshot ->
                val time = SnapshotIds.parseIso(snapshot.finishedAt ?: snapshot.startedAt)
                    ?.let {
                        DateUtils.formatDateTime(
                            requireContext(),
                            it,
                            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
                        )
                    }
                    ?: snapshot.snapshotId
                // The status depends on whether the snapshot belongs to this phone and on the last
                // restore run the view model recorded.
                val status = BackupStatusSurfaces.statusLabel(
                    SnapshotRows.status(snapshot, device.deviceId == vm.deviceId(), vm.restoreLastRun),
                )
                BackupRow(
                    snapshot.snapshotId,
                    "$time · ${getString(status)}",
                    SnapshotRows.detail(snapshot).resolve(requireContext()),
                )
            },
        )
        showList(hasData = true, empty = list.isEmpty())
    }

    /**
     * Row keys tell the steps apart: action rows carry the "action:" prefix, and other rows are
     * device ids or snapshot ids depending on `device`.
     */
    internal fun onRow(row: BackupRow) {
        // A finished restore's action card.
        if (row.key.startsWith(ACTION_PREFIX)) {
            onResultAction(row.key.removePrefix(ACTION_PREFIX))
            return
        }
        // The first two screens are the device, then the snapshot; only the third chooses sets.
        if (device == null) {
            // A key that no longer matches a loaded device is ignored. Setting `device` before
            // loading snapshots lets the snapshots observer render the reply.
            val device = vm.devices.value?.firstOrNull { it.deviceId == row.key } ?: return
            this.device = device
            vm.loadSnapshots(row.key)
            return
        }
        // A snapshot that has vanished from the loaded list is ignored.
        val snapshot = vm.snapshots.value?.firstOrNull { it.snapshotId == row.key } ?: return
        chooseSets(snapshot)
    }

    // The sets of the last started restore, for the result report.
    private var lastSets: Set<String> = emptySet()
    /**
     * The result behind the current action rows; `onResultAction` reads its archive paths and
     * files from here.
     */
    internal var lastResult: RestoreResult? = null
    /**
     * Account type and name for restored contacts. Null means the local, on-device choice.
     */
    private var contactsAccount: Pair<String, String>? = null

    private fun chooseSets(snapshot: SnapshotSummary) {
        // A snapshot that lists no sets is offered the fixed set list instead. In that case the
        // labels carry no file count or size.
        val available = snapshot.sets.map { it.name }.ifEmpty { BackupSets.FIXED }
        val labels = available.map { set ->
            val info = snapshot.sets.firstOrNull { it.name == set }
            BackupSets.label(set) + (info?.let { " (${getString(R.string.hs_snapshot_detail, it.files, Format.size(it.bytes))})" }.orEmpty())
        }
        // Every set starts checked. The array is updated in place as boxes are toggled and read
        // when a button is pressed.
        val checked = BooleanArray(available.size) { true }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.backup_restore_pick_sets)
            .setMultiChoiceItems(labels.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.backup_restore) { _, _ ->
                val sets = available.filterIndexed { index, _ -> checked[index] }.toSet()
                // Pressing restore with nothing checked closes the dialog and does nothing.
                if (sets.isEmpty()) return@setPositiveButton
                resolveWhatsApp(snapshot, sets, emptyMap())
            }
            .apply {
                // `restoreToDrive` is filled in asynchronously after the view is created. A dialog
                // opened before the server answers has no copy button.
                if (restoreToDrive && config?.isStrata == true) {
                    setNeutralButton(R.string.v14_copy_to_drive) { _, _ ->
                        val chosen = available.filterIndexed { index, _ -> checked[index] }.toSet()
                        confirmCopy(snapshot, chosen, available)
                    }
                }
            }
            .show()
    }

    /**
     * Asks for lasting read and write access to the picked tree. A failure is swallowed here;
     * `canWrite` is what later checks whether a grant actually holds.
     */
    private fun persist(uri: Uri) {
        runCatching {
            requireContext().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
    }

    /**
     * True only if a persisted grant for exactly this URI includes write access.
     */
    private fun canWrite(uri: Uri): Boolean =
        requireContext().contentResolver.persistedUriPermissions.any { it.uri == uri && it.isWritePermission }

    /**
     * Resolves each WhatsApp set to a tree URI granting its folder, reusing a configured folder
     * that is still writable and otherwise asking once per set. Cancelling the picker drops the
     * restore.
     */
    private fun resolveWhatsApp(snapshot: SnapshotSummary, sets: Set<String>, resolved: Map<String, Uri>) {
        // Handles at most one unresolved WhatsApp set per call. It either recurses with a
        // remembered folder, or opens the picker and returns, and the picker's result calls back
        // in with the new URI. For example, with one WhatsApp set and one other folder set, the
        // first call opens the WhatsApp picker, the second skips the resolved set and opens the
        // tree picker once, and that picker's result starts the restore.
        for (set in sets) {
            val variant = WhatsAppPreset.variantForSet(set) ?: continue
            if (set in resolved) continue
            val remembered = config?.folders?.firstOrNull { it.set == set }?.treeUri?.let(Uri::parse)
            // A configured folder is reused only while a writable persisted grant for it still
            // exists; otherwise the user is asked again.
            if (remembered != null && canWrite(remembered)) return resolveWhatsApp(snapshot, sets, resolved + (set to remembered))
            pendingWhatsApp = Triple(snapshot, sets, resolved)
            pendingVariant = variant
            BackupUi.snack(this, getString(R.string.whatsapp_restore_pick, variant.label))
            whatsappPicker.launch(Uri.parse(WhatsAppPreset.initialUri(variant)))
            return
        }
        // Every WhatsApp set is decided; the other folder sets still need a picked folder.
        val folderWaiting = sets.any { BackupSets.isFolder(it) && it !in resolved }
        if (folderWaiting) {
            pendingRestore = snapshot to sets
            directUris = resolved
            BackupUi.snack(this, getString(R.string.backup_restore_pick_folder))
            treePicker.launch(null)
            return
        }
        // No folder is needed, so the restore starts with no tree and only the WhatsApp URIs.
        start(snapshot, sets, null, resolved)
    }

    /**
     * Offers accounts whose type has a contacts sync adapter that supports uploading. With none,
     * contacts go to the local choice and the continuation runs at once.
     */
    internal fun chooseContactsAccount(then: () -> Unit) {
        val context = requireContext()
        val adapters = ContentResolver.getSyncAdapterTypes()
            .filter { it.authority == ContactsContract.AUTHORITY && it.supportsUploading() }
            .map(SyncAdapterType::accountType)
            .toSet()
        // A failure to read accounts is treated as having none.
        val accounts = runCatching {
            AccountManager.get(context).accounts.filter { it.type in adapters }
        }.getOrDefault(emptyList())
        if (accounts.isEmpty()) {
            contactsAccount = null
            return then()
        }
        // Index 0 is the local choice, so index i in the dialog maps to accounts[i - 1]; for
        // example, choice 2 picks the second account.
        val labels = listOf(context.getString(R.string.restore_contacts_local)) +
            accounts.map {
                if (it.type == "com.jalnevia.strata.account") {
                    context.getString(R.string.nb_restore_contacts_strata, it.name)
                } else {
                    it.name
                }
            }
        // The preselected index comes from `RestoreTargets` based on the available account types.
        // Cancelling the dialog never calls `then`, which ends the restore.
        var chosen = RestoreTargets.defaultContactsChoice(accounts.map { it.type })
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.restore_contacts_account_title)
            .setSingleChoiceItems(labels.toTypedArray(), chosen) { _, which -> chosen = which }
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.backup_restore) { _, _ ->
                contactsAccount = if (chosen == 0) null else accounts[chosen - 1].let { it.type to it.name }
                then()
            }
            .show()
    }

    /**
     * Needs both a chosen device and a config; without either, nothing is scheduled.
     */
    private fun start(snapshot: SnapshotSummary, sets: Set<String>, tree: Uri?, direct: Map<String, Uri> = emptyMap()) {
        val current = device ?: return
        val destination = config ?: return
        // The final step records the sets for the result report and schedules the work. URIs are
        // passed as strings, and the contacts target is read at this moment, after the account
        // step has set it.
        val launch: () -> Unit = {
            setSummary(getString(R.string.backup_restore_running))
            lastSets = sets
            RestoreWork.start(
                requireContext(),
                RestoreRequest(
                    destination.id,
                    current.deviceId,
                    snapshot.snapshotId,
                    sets,
                    tree?.toString(),
                    direct.mapValues { it.value.toString() },
                    current.name,
                    contactsAccount?.first,
                    contactsAccount?.second,
                ),
            )
        }
        // The permissions the chosen sets need are asked for last; the restore starts whatever the answer.
        val withPermissions: () -> Unit = PermissionRequest(sets, launch, this)
        // Contacts first ask which account they go to.
        val run: () -> Unit = ContactsAccountStep(sets, this, withPermissions)
        // Only before Android 10 is the legacy storage permission checked. If it is missing, the
        // whole chain waits in `pendingStart` for the answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(requireContext(), "android.permission.WRITE_EXTERNAL_STORAGE") !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            pendingStart = run
            storagePermission.launch("android.permission.WRITE_EXTERNAL_STORAGE")
        } else {
            run()
        }
    }

    /** Turns a finished restore's archives and files into action rows. */
    internal fun showResultActions(result: RestoreResult) {
        // Stored even when no row is built, so later actions resolve against the latest result.
        lastResult = result
        // Each action row key is "action:" plus the action name. Files to open are keyed by their
        // index, as in "open:0".
        val actions = buildList {
            if (result.archives["messages"] != null) {
                add(BackupRow(ACTION_PREFIX + "messages", getString(R.string.restore_action_messages), getString(R.string.restore_messages_note)))
            }
            if (result.archives["calls"] != null) {
                add(BackupRow(ACTION_PREFIX + "calls", getString(R.string.restore_action_calls), getString(R.string.restore_calls_note)))
            }
            // Offered only while the call log cannot be written yet.
            if (result.archives["calls"] != null &&
                !RestorePermissions.canWriteCalls(ResultActionsGrantCheck(this@RestoreFragment))
            ) {
                add(BackupRow(ACTION_PREFIX + ACTION_CALLS_PUT_BACK, getString(R.string.nb_calllog_put_back), getString(R.string.nb_calllog_put_back_note)))
            }
            if (result.archives["apps"] != null) {
                add(BackupRow(ACTION_PREFIX + "apps", getString(R.string.restore_action_apps), getString(R.string.restore_apps_note)))
            }
            // One row per file in `toOpen`, keyed by its position in that list.
            result.toOpen.forEachIndexed { index, file ->
                add(BackupRow(ACTION_PREFIX + "open:$index", getString(R.string.backup_restore_import, file.label), getString(R.string.restore_import_note)))
            }
        }
        // With no actions the current list stays as it is.
        if (actions.isEmpty()) return
        adapter.submit(actions)
        showList(hasData = true, empty = false)
    }

    private fun onResultAction(action: String) {
        // Actions are ignored when no result is held.
        val result = lastResult ?: return
        val archive = result.archives[action]
        when {
            action == "messages" || action == "calls" -> {
                val path = archive ?: return
                // The tag includes the archive kind, so the messages and calls viewers are added
                // under different back-stack names.
                openScreen(ArchiveViewerFragment.newInstance(action, path), "archive_$action")
            }
            action == "apps" -> {
                val path = archive ?: return
                openScreen(AppsReinstallFragment.newInstance(path), "apps_reinstall")
            }
            action == ACTION_CALLS_PUT_BACK -> result.archives["calls"]?.let(::putCallsBack)
            action.startsWith("open:") ->
                result.toOpen.getOrNull(action.removePrefix("open:").toIntOrNull() ?: -1)?.let(::openFile)
        }
    }

    /**
     * Internal, so grant checks from outside the class can go through this fragment's context.
     */
    internal fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(requireContext(), permission) == android.content.pm.PackageManager.PERMISSION_GRANTED

    private fun putCallsBack(archive: String) {
        // Asks only for the call-log permissions not yet granted. When all are granted, writing
        // starts at once.
        val missing = CallLogPermissions.FOR_RESTORE.filterNot { isGranted(it) }
        if (missing.isEmpty()) writeCalls(archive) else {
            pendingCallsArchive = archive
            callLogPermissions.launch(missing.toTypedArray())
        }
    }

    /**
     * The archive path waiting on the call-log permission answer.
     */
    private var pendingCallsArchive: String? = null

    /**
     * After the answer, writing proceeds only if `RestorePermissions` judges the call log
     * writable. A denial shows a snackbar and drops the request.
     */
    private val callLogPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val archive = pendingCallsArchive ?: return@registerForActivityResult
        pendingCallsArchive = null
        if (RestorePermissions.canWriteCalls(CallLogGrantCheck(this))) writeCalls(archive)
        else BackupUi.snack(this, getString(R.string.nb_calllog_permission))
    }

    private fun writeCalls(archive: String) {
        // The application context is handed to the package-level `writeCalls`; the coroutine still
        // ends with the view's lifecycle.
        val app = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch { writeCalls(app, archive) }
    }

    private fun openScreen(fragment: androidx.fragment.app.Fragment, tag: String) {
        // Committing after the state is saved would throw, so the tap is ignored then.
        if (parentFragmentManager.isStateSaved) return
        // The new screen is added on top of this one in the same container and is popped with
        // back.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
            .add(id, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    private fun openFile(file: OpenableFile) {
        // Grants the viewer read access to the file's URI and starts it in a new task.
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            .setDataAndType(file.uri, file.mime)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            BackupUi.snack(this, getString(R.string.backup_restore_no_app, file.label))
        }
    }

    /**
     * Builds the action rows first, then the summary and the dialog.
     */
    private fun showResult(result: RestoreResult) {
        showResultActions(result)
        // Skipped and resumed files are counted together. For example, 10 restored, 3 skipped, 2
        // resumed and 1 error read as 10, 5, 1.
        setSummary(getString(R.string.backup_restore_done, result.restored, result.skipped + result.resumed, result.errorCount))
        val body = buildString {
            append(getString(R.string.backup_restore_done, result.restored, result.skipped + result.resumed, result.errorCount))
            // The resumed count is repeated on its own line only when some files were resumed.
            if (result.resumed > 0) append('\n').append(getString(R.string.restore_resumed, result.resumed))
            for (line in result.written) append('\n').append(line)
            if (result.savedTo.isNotEmpty()) {
                append("\n\n").append(getString(R.string.backup_restore_saved)).append('\n').append(result.savedTo.joinToString("\n"))
            }
            // At most the first five errors are listed, each as path and message.
            result.errors.take(5).forEach { append("\n\n").append(it.path).append(": ").append(it.message) }
            // One note for each WhatsApp set that was part of the restore.
            val variants = lastSets.mapNotNull(WhatsAppPreset::variantForSet)
            for (variant in variants) {
                append("\n\n").append(getString(R.string.whatsapp_card_restore, variant.label))
            }
        }
        // The neutral button is labelled with the first file but opens all of them.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.backup_restore)
            .setMessage(body)
            .setPositiveButton(android.R.string.ok, null)
            .also { builder ->
                // Offered only when there is a file to open.
                result.toOpen.firstOrNull()?.let { first ->
                    builder.setNeutralButton(getString(R.string.backup_restore_import, first.label)) { _, _ -> openAll(result) }
                }
            }
            .show()
    }

    /**
     * Each file gets its own intent. A missing viewer for one file shows a snackbar and the loop
     * goes on to the next.
     */
    private fun openAll(result: RestoreResult) {
        for (file in result.toOpen) {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                .setDataAndType(file.uri, file.mime)
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(intent)
            } catch (e: android.content.ActivityNotFoundException) {
                BackupUi.snack(this, getString(R.string.backup_restore_no_app, file.label))
            }
        }
    }

    /**
     * The entered text is masked. Confirming stores it and reloads the device list with it, while
     * cancelling leaves the old passphrase.
     */
    private fun askPassphrase(reason: String) {
        val view = layoutInflater.inflate(R.layout.dialog_text_input, null)
        val layout = view.findViewById<TextInputLayout>(R.id.inputLayout)
        val input = view.findViewById<TextInputEditText>(R.id.input)
        layout.hint = getString(R.string.backup_passphrase)
        input.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.backup_unlock)
            .setMessage(reason)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.backup_unlock) { _, _ ->
                passphrase = input.text?.toString()
                reload()
            }
            .show()
    }

    companion object {
        /**
         * Argument key for the destination id, which also scopes the work name and the preference
         * keys.
         */
        private const val ARG_DESTINATION = "destination_id"
        /**
         * Marks result-action rows so `onRow` can tell them from device and snapshot rows.
         */
        private const val ACTION_PREFIX = "action:"

        // Action key for writing the restored call log back.
        private const val ACTION_CALLS_PUT_BACK = "calls_put_back"

        private const val MAX_COPY_FAILURES = 10

        /**
         * The destination id is the only argument; `onViewCreated` reads it back through
         * `ARG_DESTINATION`.
         */
        fun newInstance(destinationId: String): RestoreFragment =
            RestoreFragment().apply { arguments = Bundle().apply { putString(ARG_DESTINATION, destinationId) } }
    }
}
