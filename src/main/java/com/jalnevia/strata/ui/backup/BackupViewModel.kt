package com.jalnevia.strata.ui.backup

import android.app.Application
import android.content.IntentSender
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.BackupConfigStore
import com.jalnevia.strata.backup.BackupHistory
import com.jalnevia.strata.backup.BackupLauncher
import com.jalnevia.strata.backup.BackupScheduler
import com.jalnevia.strata.backup.BackupStatusSurfaces
import com.jalnevia.strata.backup.BackupWorkNames
import com.jalnevia.strata.backup.DeleteStep
import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.DestinationFactory
import com.jalnevia.strata.backup.DeviceRecord
import com.jalnevia.strata.backup.FreeCandidate
import com.jalnevia.strata.backup.FreeUpSpace
import com.jalnevia.strata.backup.FreedIndex
import com.jalnevia.strata.backup.FreedItem
import com.jalnevia.strata.backup.MediaAccess
import com.jalnevia.strata.backup.RepoCreateOptions
import com.jalnevia.strata.backup.RepositoryDestination
import com.jalnevia.strata.backup.RunRecord
import com.jalnevia.strata.backup.SafRepoStorage
import com.jalnevia.strata.backup.SnapshotReader
import com.jalnevia.strata.backup.SnapshotSummary
import com.jalnevia.strata.backup.StrataDestination
import com.jalnevia.strata.backup.WhatsAppPreset
import com.jalnevia.strata.data.BackupSummary
import com.jalnevia.strata.data.ClientConfig
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.data.DashboardJson
import com.jalnevia.strata.data.StorageUsage
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.util.Format
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state every backup screen of one activity shares: the destinations and their last runs,
 * the run history, the health dashboard, the restore source being browsed, and the free-up lists.
 * Work runs off the main thread; failures reach the screens as [messages].
 */
class BackupViewModel(application: Application) : AndroidViewModel(application) {

    /** A value delivered once: the first screen to [consume] it gets it. */
    class Event<T>(private val value: T) {
        private var consumed = false

        fun consume(): T? = if (consumed) null else value.also { consumed = true }
    }

    val app: Application get() = getApplication()
    val store = BackupConfigStore(application)
    val factory = DestinationFactory(application)

    val isSignedIn: Boolean get() = StrataRepository(app).currentSession() != null

    /** The restore source opened by [loadDevices], with its destination id and that destination's last run. */
    var restoreDestination: SnapshotReader? = null
    var restoreDestinationId: String? = null
    var restoreLastRun: RunRecord? = null

    private val _rows = MutableLiveData<List<DestinationRow>>()
    val rows: LiveData<List<DestinationRow>> = _rows
    private val _history = MutableLiveData<List<RunRecord>>()
    val history: LiveData<List<RunRecord>> = _history
    private val _busy = MutableLiveData(false)
    val busy: LiveData<Boolean> = _busy
    private val _messages = MutableLiveData<Event<String>>()
    val messages: LiveData<Event<String>> = _messages
    private val _runReport = MutableLiveData<Event<RunNowReport>>()
    val runReport: LiveData<Event<RunNowReport>> = _runReport
    private val _dashboard = MutableLiveData<DashboardState?>()
    val dashboard: LiveData<DashboardState?> = _dashboard
    private val _devices = MutableLiveData<List<DeviceRecord>?>()
    val devices: LiveData<List<DeviceRecord>?> = _devices
    private val _snapshots = MutableLiveData<List<SnapshotSummary>?>()
    val snapshots: LiveData<List<SnapshotSummary>?> = _snapshots
    private val _candidates = MutableLiveData<List<FreeCandidate>?>()
    val candidates: LiveData<List<FreeCandidate>?> = _candidates
    private val _freed = MutableLiveData<List<FreedItem>?>()
    val freed: LiveData<List<FreedItem>?> = _freed

    /** Every backup run WorkManager knows of. */
    val work: LiveData<List<WorkInfo>> by lazy {
        WorkManager.getInstance(app).getWorkInfosByTagLiveData(BackupWorkNames.TAG)
    }

    /** The server's last answers, kept so [present] can redraw with new work infos alone. */
    private var summary: BackupSummary? = null
    private var usage: StorageUsage? = null

    /** The runs that had finished when the server's answers were last fetched; null before the first fetch. */
    private var finishedAtFetch: Set<UUID>? = null

    fun clientConfig(): ClientConfig = ClientConfigStore.current(app)

    fun destination(id: String): DestinationConfig? = store.destination(id)

    fun deviceId(): String = store.deviceId()

    /** The kind of folder a picked tree is, as the profile names destination kinds. */
    fun treeKind(uri: Uri): String = when {
        uri.authority != "com.android.externalstorage.documents" -> ClientPolicy.DEST_CLOUD_FOLDER
        SafRepoStorage.volumeUuidOf(uri) != null -> ClientPolicy.DEST_EXTERNAL
        else -> ClientPolicy.DEST_FOLDER
    }

    fun say(text: String) = _messages.postValue(Event(text))

    fun describe(error: Throwable): String = error.message ?: error.javaClass.simpleName

    @JvmName("describeThis")
    fun Throwable.describe(): String = describe(this)

    /** How many [busyLaunch] jobs are running; [busy] stays on while any is. */
    private var busyJobs = 0

    /** Runs [block] with [busy] on; a failure becomes a message. */
    private fun busyLaunch(block: suspend () -> Unit) = viewModelScope.launch {
        busyJobs++
        _busy.value = true
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            say(describe(e))
        } finally {
            busyJobs--
            _busy.value = busyJobs > 0
        }
    }

    /** Reloads the destinations with their last runs, and the run history. */
    fun refresh() {
        viewModelScope.launch {
            val (rows, records) = withContext(Dispatchers.IO) {
                val history = BackupHistory(app)
                val records = history.all()
                history.close()
                store.destinations().map { config ->
                    DestinationRow(config, records.firstOrNull { it.destinationId == config.id }, null)
                } to records.take(BackupHistoryRows.RECORDS)
            }
            _rows.value = rows
            _history.value = records
        }
    }

    /** Fetches the server's summary and usage (when signed in), then presents the dashboard. */
    fun loadDashboard() {
        viewModelScope.launch {
            val infos = withContext(Dispatchers.IO) {
                runCatching { WorkManager.getInstance(app).getWorkInfosByTag(BackupWorkNames.TAG).get() }.getOrNull()
            }
            finishedAtFetch = finishedOf(infos.orEmpty())
            withContext(Dispatchers.IO) {
                val client = if (isSignedIn) runCatching { StrataRepository(app).dashboard() }.getOrNull() else null
                if (client != null) {
                    summary = runCatching { client.summary()?.let(DashboardJson::summary) }.getOrNull() ?: summary
                    usage = runCatching { client.usage()?.let(DashboardJson::usage) }.getOrNull() ?: usage
                }
            }
            present(infos.orEmpty())
        }
    }

    /**
     * Recomputes the dashboard from the last server answers, local records and [infos]; a run that
     * finished after those answers came fetches them again first.
     */
    fun present(infos: List<WorkInfo>) {
        if (finishedAtFetch?.containsAll(finishedOf(infos)) == false) return loadDashboard()
        viewModelScope.launch {
            _dashboard.value = withContext(Dispatchers.IO) {
                DashboardPresenter.present(
                    DashboardInput(
                        System.currentTimeMillis(), store.deviceId(), summary, usage,
                        clientConfig().upgradeUrl, infos.map(::snapshotOf), localFacts(),
                    ),
                )
            }
        }
    }

    private fun localFacts(): LocalFacts {
        val destinations = store.destinations()
        val history = BackupHistory(app)
        val lastRun = destinations.mapNotNull { d -> history.lastFor(d.id)?.let { d.id to it } }.toMap()
        val lastSuccess = destinations.mapNotNull { d -> history.lastSuccessFor(d.id)?.let { d.id to it } }.toMap()
        history.close()
        val sdk = Build.VERSION.SDK_INT
        val granted = (MediaAccess.photoPermissions(sdk) + MediaAccess.READ_MEDIA_VISUAL_USER_SELECTED)
            .associateWith { ContextCompat.checkSelfPermission(app, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }
        return LocalFacts(destinations, lastRun, lastSuccess, MediaAccess.classify(sdk, granted), BackupStatusSurfaces.quota(app))
    }

    private fun finishedOf(infos: List<WorkInfo>): Set<UUID> =
        infos.filter { it.state.isFinished }.mapTo(HashSet()) { it.id }

    private fun snapshotOf(info: WorkInfo) = WorkSnapshot(
        info.state.name,
        info.tags,
        info.nextScheduleTimeMillis.takeIf { it != Long.MAX_VALUE },
        info.progress.keyValueMap,
    )

    /** The backup now running, as the destination rows show it, or null. */
    fun runningFrom(infos: List<WorkInfo>?): RunningBackup? {
        val row = DashboardPresenter.progress(infos.orEmpty().map(::snapshotOf)) ?: return null
        return RunningBackup(row.destinationId, row.phase, row.filesDone, row.filesTotal, row.bytesDone, row.bytesTotal, row.uploaded)
    }

    /** Starts a manual run of [config] (every destination when null) and reports what happened. */
    fun runNow(config: DestinationConfig?, useMobileData: Boolean = false) {
        viewModelScope.launch {
            val outcomes = withContext(Dispatchers.IO) { BackupLauncher.runNowDetailed(app, config?.id, useMobileData) }
            val labels = store.destinations().associate { it.id to it.label }
            _runReport.value = Event(RunOutcomes.report(outcomes, labels))
        }
    }

    /** Saves [config], re-plans the schedule and reloads the rows. */
    suspend fun save(config: DestinationConfig) {
        withContext(Dispatchers.IO) {
            store.save(config)
            BackupScheduler.apply(app)
        }
        refresh()
    }

    /** A new destination's sets: the profile's defaults, without the opt-ins. */
    private fun newConfig(id: String, kind: String, label: String) =
        DestinationConfig(id = id, kind = kind, label = label, sets = SetupPlan.sets(clientConfig(), emptySet()))

    fun addStrata(label: String) = busyLaunch {
        save(SetupPlan.destination(clientConfig(), emptySet(), UUID.randomUUID().toString(), label, System.currentTimeMillis()))
        say(app.getString(R.string.backup_destination_added))
    }

    /** Creates the Strata-format repository of a new destination, encrypted with [passphrase] when given. */
    private suspend fun createRepository(config: DestinationConfig, passphrase: String?) = withContext(Dispatchers.IO) {
        if (!config.isCommonFormat) {
            (factory.create(config, passphrase, RepoCreateOptions(passphrase)) as RepositoryDestination).openRepository()
        }
    }

    fun addFolder(uri: Uri, passphrase: String?, format: String, onAdded: (Boolean) -> Unit) = busyLaunch {
        val config = newConfig(UUID.randomUUID().toString(), "saf", describeTreeUri(this, uri)).copy(
            treeUri = uri.toString(),
            volumeUuid = SafRepoStorage.volumeUuidOf(uri),
            encrypted = passphrase != null,
            format = format,
        )
        val added = try {
            createRepository(config, passphrase)
            save(config)
            true
        } catch (e: Exception) {
            say(describe(e))
            false
        }
        onAdded(added)
    }

    /** Tests the address and password first; only a working password is kept. */
    fun addWebDav(
        url: String,
        username: String,
        password: String,
        passphrase: String?,
        format: String,
        onAdded: (Boolean) -> Unit,
    ) = busyLaunch {
        val id = UUID.randomUUID().toString()
        if (!withContext(Dispatchers.IO) { probeWebDav(this@BackupViewModel, url, username, password, id) }) {
            onAdded(false)
            return@busyLaunch
        }
        val config = newConfig(id, "webdav", Uri.parse(url).host ?: url).copy(
            webdavUrl = url,
            webdavUser = username,
            encrypted = passphrase != null,
            format = format,
        )
        val added = try {
            createRepository(config, passphrase)
            save(config)
            true
        } catch (e: Exception) {
            forgetWebDavSecret(this, id)
            say(describe(e))
            false
        }
        onAdded(added)
    }

    fun addWhatsApp(destinationId: String, variant: WhatsAppPreset.Variant, uri: Uri, onDone: (Boolean) -> Unit) =
        busyLaunch { addWhatsAppFolder(destinationId, uri, variant, this, onDone) }

    fun regrantFolder(destinationId: String, uri: Uri, onDone: (Boolean) -> Unit) =
        busyLaunch { regrantDestinationFolder(uri, destinationId, onDone) }

    /** Switches [config] to [format]; the Strata format gets its repository, encrypted with [passphrase] when given. */
    fun changeFormat(config: DestinationConfig, format: String, passphrase: String?, done: (Boolean) -> Unit) = busyLaunch {
        val changed = config.copy(format = format, encrypted = format == "strata" && passphrase != null)
        val ok = try {
            createRepository(changed, passphrase)
            save(changed)
            true
        } catch (e: Exception) {
            say(describe(e))
            false
        }
        done(ok)
    }

    fun verify(config: DestinationConfig) = busyLaunch { say(verifyText(config)) }

    fun unlock(config: DestinationConfig, passphrase: String, onDone: (Boolean) -> Unit) =
        busyLaunch { unlockAndReport(config, passphrase, onDone) }

    /** Forgets the destination here: its schedule, saved secrets and cache. Its backups stay where they are. */
    fun remove(config: DestinationConfig) = busyLaunch {
        withContext(Dispatchers.IO) {
            store.remove(config.id)
            BackupScheduler.cancel(app, config.id)
            factory.forget(config)
            BackupScheduler.apply(app)
        }
        refresh()
    }

    fun renameDevice(deviceId: String, name: String) = busyLaunch {
        withContext(Dispatchers.IO) { StrataRepository(app).dashboard().rename(deviceId, name) }
        loadDashboard()
    }

    fun deleteDeviceBackup(deviceId: String, name: String) = busyLaunch {
        withContext(Dispatchers.IO) { StrataRepository(app).dashboard().deleteBackup(deviceId) }
        say("$name: ${app.getString(R.string.dash_device_deleted)}")
        loadDashboard()
    }

    /** Opens [config] as the restore source and lists the devices it holds. */
    fun loadDevices(config: DestinationConfig, passphrase: String?) = busyLaunch {
        _devices.value = null
        _snapshots.value = null
        _devices.value = withContext(Dispatchers.IO) { fetchDevices(config, passphrase) }
    }

    fun loadSnapshots(deviceId: String) = busyLaunch {
        val source = restoreDestination ?: return@busyLaunch
        _snapshots.value = null
        _snapshots.value = withContext(Dispatchers.IO) { fetchSnapshots(source, deviceId) }
    }

    /** The free-up tool over the Strata destination; null while there is none. */
    fun freeUpSpace(): FreeUpSpace? {
        val strata = store.destinations().firstOrNull { it.isStrata } ?: return null
        return FreeUpSpace(app, factory.create(strata) as StrataDestination, strata.id, store.deviceId())
    }

    fun parallelism(): Int {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        return ClientPolicy.parallelism(clientConfig(), connectivity?.isActiveNetworkMetered ?: true)
    }

    fun loadCandidates() = busyLaunch {
        _candidates.value = fetchCandidates()
    }

    fun deleteCandidates(items: List<FreeCandidate>, onAwaitingConfirmation: (IntentSender, List<FreeCandidate>) -> Unit) =
        busyLaunch { com.jalnevia.strata.ui.backup.deleteCandidates(this, items, onAwaitingConfirmation) }

    /**
     * The user approved the system's delete request: from Android 11 it deleted them all, so only
     * the record is left; before, the items it held back are deleted now.
     */
    fun deletionConfirmed(items: List<FreeCandidate>, onAwaitingConfirmation: (IntentSender, List<FreeCandidate>) -> Unit) =
        busyLaunch {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                freeUpSpaceOrNull(this)?.confirmed(items)?.let { finishedDeleting(it) }
            } else {
                com.jalnevia.strata.ui.backup.deleteCandidates(this, items, onAwaitingConfirmation)
            }
        }

    fun finishedDeleting(step: DeleteStep.Done) {
        say(app.getString(R.string.space_freed_title, Format.size(step.bytes)))
        loadCandidates()
    }

    /** What was freed from this phone: the local record plus what the server marks freed. */
    fun loadFreed() = busyLaunch {
        _freed.value = withContext(Dispatchers.IO) {
            val index = FreedIndex(app)
            val local = index.all()
            index.close()
            val strata = store.destinations().firstOrNull { it.isStrata }
            val latest = strata?.takeIf { isSignedIn }?.let {
                runCatching { factory.create(it).listSnapshots(store.deviceId()).firstOrNull { s -> s.isComplete } }.getOrNull()
            }
            if (strata == null || latest == null) {
                local
            } else {
                val server = runCatching { StrataRepository(app).dashboard().freedEntries(latest.snapshotId, "photos") }
                    .getOrDefault(emptyList())
                StrataOnlyMerge.merge(local, server, strata.id, latest.snapshotId)
            }
        }
    }

    /** Brings [items] back onto the phone, as many as fit. */
    fun restoreFreed(items: List<FreedItem>) = busyLaunch {
        val tool = freeUpSpace() ?: return@busyLaunch say("Back up to Strata first")
        val (_, rest) = restoreFreedItems(tool, items)
        if (rest.isNotEmpty()) say(app.getString(R.string.space_did_not_fit))
        loadFreed()
    }
}
