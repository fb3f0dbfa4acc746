/*
 * Runs a single backup of one destination's selected data sets and writes a history record for the
 * refusals it detects and for the runs it finishes. A process-wide mutex serialises runs; inside
 * it, run checks the server pause switch and the device identity state, then branches.
 * Common-format destinations go to runFormat with a repository, and every other destination is
 * resolved by the factory and handed to runEngine. runEngine assembles run options, media cursors,
 * thumbnail settings, freed items and quota holds, drives the engine, then advances cursors and
 * may enqueue a follow-up media run. Every history entry goes through record, which also marks
 * last success and refreshes status surfaces.
 */
package com.jalnevia.strata.backup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.sets.AppsSource
import com.jalnevia.strata.backup.sets.AudioSource
import com.jalnevia.strata.backup.sets.CalendarSource
import com.jalnevia.strata.backup.sets.CallsSource
import com.jalnevia.strata.backup.sets.ContactsSource
import com.jalnevia.strata.backup.sets.DeviceFacts
import com.jalnevia.strata.backup.sets.DeviceSource
import com.jalnevia.strata.backup.sets.FolderSource
import com.jalnevia.strata.backup.sets.MediaThumbnails
import com.jalnevia.strata.backup.sets.MessagesSource
import com.jalnevia.strata.backup.sets.PhotosSource
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.identity.DeviceIdentity
import com.jalnevia.strata.identity.DeviceIdentityChecker
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs one backup to one destination and records the outcome. The sources are built from the
 * destination's selected sets, the destination from its config, and the engine (or a common-format
 * repository) does the rest.
 *
 * A mutex guards every run, so backups never overlap. Each run works on `Dispatchers.IO`.
 */
class BackupRunner(context: Context) {

    /**
     * Only the application context is kept, so a long-lived runner does not pin whatever context
     * was passed in.
     */
    private val app = context.applicationContext
    /**
     * Supplies destination configs to run and the device id to deviceInfo and freedFor.
     */
    private val configs = BackupConfigStore(app)
    /**
     * Builds engine destinations for run and common-format repositories for runFormat.
     */
    private val factory = DestinationFactory(app)

    /**
     * This device's identity.
     *
     * [DeviceInfo.kind] is tablet when `smallestScreenWidthDp` is at least 600: that number
     * does not change with rotation. One UI rides along in [DeviceInfo.features].
     */
    fun deviceInfo(): DeviceInfo {
        // 600 or more is a tablet and 599 is a phone.
        val tablet = app.resources.configuration.smallestScreenWidthDp >= 600
        // clientVersion is a fixed literal here, and a null manufacturer or model is sent as an
        // empty string.
        return DeviceInfo(
            deviceId = configs.deviceId(),
            name = deviceName(),
            platform = "android",
            kind = if (tablet) "tablet" else "phone",
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            osVersion = DeviceFacts.osVersion(),
            clientVersion = "1.7.0",
            features = JsonObject().apply {
                addProperty("one_ui", DeviceFacts.oneUiVersion())
                addProperty("sdk_int", Build.VERSION.SDK_INT)
                // Which chunker made these chunks. A restore needs it, because chunk references
                // are only meaningful to a chunker that produced the same boundaries.
                addProperty("chunker", "scdc-1")
            },
        )
    }

    /**
     * Both the Settings read and its blank check fall through to the build-based name, so a
     * failing read never aborts deviceInfo.
     */
    private fun deviceName(): String {
        // The name the user chose in Settings, when there is one.
        val chosen = runCatching { Settings.Global.getString(app.contentResolver, "device_name") }
            .getOrNull()?.takeIf { it.isNotBlank() }
        if (chosen != null) return chosen

        // Each non-blank part gets only its first character upper-cased, so "samsung" and "SM-X"
        // become "Samsung SM-X". When both are blank the result is "Android phone", even on a
        // tablet.
        return listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }
            .joinToString(" ") { it!!.replaceFirstChar { c -> c.uppercase(Locale.ROOT) } }
            .ifBlank { "Android phone" }
    }

    /**
     * True only for PERMISSION_GRANTED; every other result counts as missing.
     */
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The permission [set] needs and hasn't got, or null when it has it (or needs none).
     */
    fun missingPermission(set: String): String? = when (set) {
        "photos" ->
            if (PhotosSource.hasPermission(app)) null else PhotosSource.permissions().first()
        "audio" -> AudioFolders.permission(Build.VERSION.SDK_INT).takeIf { !granted(it) }
        "contacts" -> Manifest.permission.READ_CONTACTS.takeIf { !granted(it) }
        "messages" -> Manifest.permission.READ_SMS.takeIf { !granted(it) }
        "calendar" -> Manifest.permission.READ_CALENDAR.takeIf { !granted(it) }
        "calls" -> Manifest.permission.READ_CALL_LOG.takeIf { !granted(it) }
        else -> null
    }

    /**
     * What "back up my photos" can reach.
     */
    fun mediaAccess(): MediaAccessLevel {
        // The partial-selection permission is always appended to the SDK's photo permissions, so
        // classify sees the grant state of each one and can tell full access from a user-chosen
        // subset.
        val permissions = MediaAccess.photoPermissions(Build.VERSION.SDK_INT) +
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        return MediaAccess.classify(Build.VERSION.SDK_INT, permissions.associateWith { granted(it) })
    }

    /**
     * Working files are kept per destination id, so two destinations never share generated files.
     */
    private fun sources(
        config: DestinationConfig,
        onlySets: Set<String>?,
        photoCursors: Map<String, VolumeCursor>? = null,
        thumbnails: Boolean = false,
    ): List<BackupSource> {
        // Working files for the generated sets live here.
        val workDir = File(app.cacheDir, "backup-gen/${config.id}")

        // With the WhatsApp feature off, its sets never run.
        val alwaysAllowed = ClientConfigStore.current(app).features.whatsapp
        // When the flag is on, every enabled set is runnable; when it is off, WhatsApp sets are
        // dropped before onlySets is even consulted.
        val runnable = config.enabledSets().filter { alwaysAllowed || !WhatsAppPreset.isWhatsAppSet(it) }
        // The skip prefixes below are computed from runnable, not selected. WhatsApp media
        // therefore stays out of photos even when onlySets leaves the WhatsApp set out of this
        // run.
        val selected = runnable.filter { onlySets == null || it in onlySets }
        // So the photos gatherer leaves WhatsApp's media to the WhatsApp set.
        val skip = WhatsAppPreset.photoSkipPrefixes(config.folders, runnable)

        // mapNotNull drops unknown set names and folder sets whose folder entry is gone, so they
        // silently vanish from the run.
        val built = selected.mapNotNull { set ->
            when {
                // A MediaThumbnails generator is passed only when thumbnails is true, and null
                // otherwise. photoCursors is forwarded as-is and may be null.
                set == "photos" ->
                    PhotosSource(app, skip, config.mediaFolders, photoCursors, thumbnails.takeIf { it }?.let { MediaThumbnails(app) })
                set == "audio" -> AudioSource(app)
                set == "contacts" -> ContactsSource(app, workDir, config.syncedAccounts)
                set == "calendar" -> CalendarSource(app, workDir, config.syncedAccounts)
                set == "messages" -> MessagesSource(app, workDir)
                set == "calls" -> CallsSource(app, workDir)
                set == "apps" -> AppsSource(app, workDir)
                set == "device" -> DeviceSource(app, workDir)
                // The first folder whose set matches is used; with no match the set is dropped.
                BackupSets.isFolder(set) -> config.folders.find { it.set == set }?.let { folder ->
                    FolderSource(app, folder.label, Uri.parse(folder.treeUri))
                }

                else -> null
            }
        }

        // Permissions are checked after building, so a set without its permission still appears in
        // the run under its own name, as a placeholder that carries the missing permission.
        return built.map { source ->
            val missing = missingPermission(source.set)
            if (missing != null) PermissionMissingSource(source.set, missing) else source
        }
    }

    /**
     * Reads the metered state at call time, so it reflects the network when the engine is built.
     */
    private fun parallelism(): Int = ClientPolicy.parallelism(ClientConfigStore.current(app), metered())

    /**
     * Asks about the active network on every call; runEngine calls it separately for thumbnails
     * and for parallelism.
     */
    private fun metered() =
        (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered

    /**
     * Run one backup to the destination [destinationId]. [trigger] is recorded with the run; a
     * "media" trigger makes it a media run.
     *
     * A destination that will not open throws [DestinationUnavailableException].
     *
     * [onlySets], when non-null, restricts this run to exactly those sets — everything else is not
     * even gathered. `null` backs up everything the destination selected.
     */
    suspend fun run(
        destinationId: String,
        trigger: String,
        onlySets: Set<String>? = null,
        onProgress: (BackupProgress) -> Unit = {},
    ): BackupRunResult = runLock.withLock {
      // The lock is held for the whole IO block. Mutex is not reentrant, so calling run from
      // inside a run would suspend forever.
      withContext(Dispatchers.IO) {
        val config = configs.destination(destinationId)
            // Deleted since the run was asked for: there is nothing to back up to.
            ?: throw DestinationUnavailableException("That destination was removed")

        // Taken before the pause and identity checks, so refused runs are also recorded with a
        // start time.
        val startedAt = System.currentTimeMillis()

        // A server switch for writing anything to user storage at all, checked per run.
        if (!ClientConfigStore.current(app).features.backup) {
            // Recorded as "waiting" before throwing, so history explains the refusal while the
            // caller still gets the exception.
            record(config, trigger, startedAt, "waiting", null, "Backups are paused by the server", null, CODE_PAUSED)
            throw DestinationUnavailableException("Backups are paused by the server")
        }

        // The device's identity state can hold backups back.
        if (identityBlocksBackups()) {
            // The same localized text goes to history and to the exception message.
            val detail = app.getString(R.string.nb_identity_backups_waiting)
            record(config, trigger, startedAt, "waiting", null, detail, null, CODE_IDENTITY)
            throw DestinationUnavailableException(detail)
        }

        // Placed after the pause and identity checks so both paths obey them, and before
        // factory.create, which this path never uses.
        if (config.isCommonFormat) {
            return@withContext runFormat(config, trigger, onlySets, startedAt, onProgress)
        }

        // Resolve the destination now, so a revoked sign-in or an unreachable server is recorded
        // against *this* destination rather than surfacing as a crash inside the engine.
        val destination = try {
            factory.create(config)
        } catch (unavailable: DestinationUnavailableException) {
            record(config, trigger, startedAt, "waiting", null, unavailable.message, null, CODE_UNAVAILABLE)
            throw unavailable
        } catch (refused: StrataApiException) {
            // An unauthorized response is recorded as CODE_SIGN_IN; any other refusal keeps the
            // API's own code.
            record(
                config, trigger, startedAt, "waiting", null,
                refused.message,
                null,
                if (refused.isUnauthorized) CODE_SIGN_IN else refused.code,
            )
            // Rewrapped so callers handle a single exception type; the original stays as the
            // cause.
            throw DestinationUnavailableException(refused.message ?: "Sign in to back up to Strata", refused)
        }

        // A repository has to answer *now*, or this run has nothing to write to.
        if (destination is RepositoryDestination) {
            try {
                // Only IOException is turned into a recorded "waiting" run here.
                destination.openRepository()
            } catch (unavailable: IOException) {
                record(config, trigger, startedAt, "waiting", null, unavailable.message, null, CODE_UNAVAILABLE)
                throw DestinationUnavailableException(unavailable.message ?: "The destination is not available", unavailable)
            }
        }

        // Exceptions thrown by runEngine escape run without a history record from this method.
        runEngine(config, destination, trigger, onlySets, startedAt, onProgress)
      }
    }

    /**
     * Any failure while checking identity counts as not blocking, so backups proceed.
     */
    private fun identityBlocksBackups(): Boolean =
        runCatching { DeviceIdentity.blocksBackups(DeviceIdentityChecker(app).check()) }.getOrDefault(false)

    /**
     * For example, "resume" maps to filesDir/backup/resume.
     */
    private fun stateDir(name: String): File = File(app.filesDir, "backup/$name")

    private suspend fun runEngine(
        config: DestinationConfig,
        destination: BackupDestination,
        trigger: String,
        onlySets: Set<String>?,
        started: Long,
        onProgress: (BackupProgress) -> Unit,
    ): BackupRunResult {
        val clientConfig = ClientConfigStore.current(app)
        // Only the exact trigger "media" makes a media run; any other trigger is a whole run.
        val kind = if (trigger == "media") RunKind.MEDIA else RunKind.WHOLE
        // A destination whose capability query fails is treated as having none.
        val capabilities = runCatching { destination.capabilities() }.getOrDefault(emptySet())

        // Photos are part of this run, but only a selection of them is visible.
        val partialPhotos = "photos" in config.sets &&
            (onlySets == null || "photos" in onlySets) &&
            mediaAccess() == MediaAccessLevel.PARTIAL
        // Partial photo access switches tombstones off for the whole run, not only for photos. The
        // partialPhotos flag also feeds the recorded state further down.
        var options = RunOptions.forRun(kind, capabilities, clientConfig.features.deltaSnapshots)
        if (partialPhotos) {
            options = options.copy(tombstones = false)
        }

        // One file holds cursors for every destination, keyed by destination id.
        val cursorStore = MediaCursorStore(File(app.filesDir, "backup/media_cursors.json"))
        val cursors = cursorStore.load(config.id)
        // Cursors narrow photo gathering only on delta media runs that already have saved cursors;
        // in every other case photos are gathered without them.
        val photoCursors = if (kind == RunKind.MEDIA && options.isDelta && cursors.isNotEmpty()) cursors else null
        val thumbnailOptions = ThumbnailOptions.forRun(capabilities, kind, metered())
        val sources = sources(config, onlySets, photoCursors, thumbnailOptions.enabled)
        // Null when photos is not in this run or was replaced by a permission placeholder; in that
        // case seen is empty and cursors are not advanced.
        val photos = sources.firstOrNull { it is PhotosSource } as? PhotosSource

        // Freed items are fetched only for whole runs to Strata destinations.
        val freed = if (kind == RunKind.WHOLE && config.isStrata) freedFor(config, destination) else emptyList()
        // Matches on the set name, so a permission placeholder for photos is wrapped as well.
        val withFreed = sources.map { source ->
            if (source.set == "photos" && freed.isNotEmpty()) FreedCarry.withFreed(source, freed) else source
        }

        // quota may be null, in which case null limits are passed to the hold.
        val quota = BackupStatusSurfaces.quota(app)
        val hold = QuotaHold.forDestination(stateDir("quota_hold"), config.id)
        val held = hold.held(quota?.first, quota?.second)

        val index = FileIndex(File(app.filesDir, "backup/index.jsonl"))
        // The finally block closes the index even when the engine throws.
        val result = try {
            BackupEngine(
                destination = destination,
                index = index,
                destinationKey = config.id,
                parallelism = parallelism(),
                onProgress = onProgress,
                maxBatchBytes = ClientPolicy.batchBytes(clientConfig),
                options = options,
                checkpoint = ResumeCheckpoint.forDestination(stateDir("resume"), config.id),
                ledger = DeltaLedger.forDestination(stateDir("delta"), config.id),
                heldKeys = held,
                coversAllSets = onlySets == null,
                thumbnails = thumbnailOptions,
            ).run(deviceInfo(), withFreed, trigger)
        } finally {
            index.close()
        }

        // Refused keys are recorded against the same quota figures that were read before the run.
        if (result.quotaRefused.isNotEmpty()) {
            hold.record(result.quotaRefused, quota?.first, quota?.second)
        }

        val seen = photos?.seen ?: emptyList()
        // Cursors advance only when the engine produced a summary and photos actually saw items.
        if (result.summary != null && seen.isNotEmpty()) {
            val advanced = MediaDeltaPlanner.advance(cursors, seen)
            cursorStore.save(config.id, advanced)
            // Media that arrived while this run was going gets a run of its own.
            if (kind == RunKind.MEDIA && BackupScheduler.wantsMedia(config)) {
                // A failing lookup yields no latest cursors, so no follow-up run is queued.
                val latest = runCatching { PhotosSource.latestCursors(app) }.getOrDefault(emptyMap())
                if (MediaDeltaPlanner.hasNewer(advanced, latest, Build.VERSION.SDK_INT)) {
                    // A scheduling failure is ignored and does not affect this run's result.
                    runCatching { BackupScheduler.enqueueMediaRun(app, config) }
                }
            }
        }

        val state = RunRecord.stateOf(result.status, result.storageFull, partialPhotos)
        val firstError = result.errors.firstOrNull()
        // A path of "DCIM/a.jpg" with the message "denied" gives "DCIM/a.jpg: denied". A blank
        // path leaves just "denied".
        val firstErrorText = firstError?.let { error ->
            listOf(error.path, error.message).filter { !it.isBlank() }.joinToString(": ")
        }
        // A first error whose code is null also falls through to the unauthorized check, not only
        // a run with no errors.
        val code = firstError?.code
            ?: if ((result.fatal as? StrataApiException)?.isUnauthorized == true) CODE_SIGN_IN else null
        record(config, trigger, started, result.status, result, firstErrorText, state, code)
        return result
    }

    /**
     * Reached only for Strata destinations, which runEngine relies on to be SnapshotReaders. The
     * freed index is closed whatever forRun does.
     */
    private suspend fun freedFor(config: DestinationConfig, destination: BackupDestination): List<FreedItem> {
        val index = FreedIndex(app)
        return try {
            val marker = FreedSeedMarker.forDestination(stateDir("freed_seed"), config.id)
            FreedSources.forRun(destination as SnapshotReader, configs.deviceId(), config.id, index, marker)
        } finally {
            index.close()
        }
    }

    private suspend fun runFormat(
        config: DestinationConfig,
        trigger: String,
        onlySets: Set<String>?,
        started: Long,
        onProgress: (BackupProgress) -> Unit,
    ): BackupRunResult {
        val repository = try {
            // checkAvailable sits inside the same try, so an unreachable repository is recorded
            // like a failed open.
            factory.formatRepository(config).also { it.checkAvailable() }
        } catch (unavailable: IOException) {
            record(config, trigger, started, "waiting", null, unavailable.message, code = CODE_UNAVAILABLE)
            // An exception that is already a DestinationUnavailableException is rethrown
            // unchanged; any other IOException is wrapped.
            throw unavailable as? DestinationUnavailableException
                ?: DestinationUnavailableException(unavailable.message ?: "The destination is not available", unavailable)
        }

        // use closes the repository even if backup throws. Sources here get no photo cursors and
        // no thumbnails.
        val result = repository.use { it.backup(deviceInfo(), sources(config, onlySets), trigger, onProgress) }

        val firstError = result.errors.firstOrNull()
        val firstErrorText = firstError?.let { error ->
            listOf(error.path, error.message).filter { !it.isBlank() }.joinToString(": ")
        }
        // No state is passed, so common-format runs are recorded with a null state.
        record(config, trigger, started, result.status, result, firstErrorText, code = firstError?.code)
        return result
    }

    private fun record(
        config: DestinationConfig,
        trigger: String,
        started: Long,
        status: String,
        result: BackupRunResult?,
        firstError: String?,
        state: String? = null,
        code: String? = null,
    ) {
        // The finish time is taken here, so refusals record a near-zero duration.
        val finished = System.currentTimeMillis()
        // Only "complete" counts as a success for health tracking; "waiting" and the other
        // statuses leave it unchanged.
        if (status == "complete") {
            HealthSuccessStore(File(app.filesDir, "backup/last_success.json")).record(config.id, finished)
        }
        // With no result, the error count is 1 when there is error text and 0 otherwise. For
        // example, a paused run records zero files and one error.
        BackupHistory(app).add(
            RunRecord(
                config.id,
                config.label,
                trigger,
                started,
                finished,
                status,
                result?.files ?: 0L,
                result?.bytes ?: 0L,
                result?.uploadedBytes ?: 0L,
                result?.errors?.size ?: if (firstError != null) 1 else 0,
                firstError,
                result?.summary?.snapshotId,
                state,
                code,
                result?.sets ?: emptyList(),
            ),
        )
        // Runs after the history entry is added, so the surfaces read the new record.
        BackupStatusSurfaces.refresh(app)
    }

    /**
     * Stable codes stored in RunRecord to mark why a run waited.
     */
    companion object {
        const val CODE_IDENTITY = "identity"
        const val CODE_PAUSED = "paused"
        const val CODE_SIGN_IN = "sign_in"
        const val CODE_UNAVAILABLE = "unavailable"

        /**
         * Lives in the companion, so runs serialise across all BackupRunner instances in the
         * process, not just within one.
         */
        private val runLock = Mutex()
    }
}
