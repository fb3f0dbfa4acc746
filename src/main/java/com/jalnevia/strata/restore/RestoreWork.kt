/*
 * Packs a RestoreRequest into WorkManager input Data and enqueues it as unique work per
 * destination, and rebuilds the request from that Data with requestOf. It also turns a WorkInfo's
 * progress Data into RestoreProgress and final output Data into RestoreResult. Data holds no maps
 * or objects, so pairs are flattened into NUL-joined strings or index-aligned parallel arrays. The
 * readers here use only these key constants, so anything writing input, progress or output Data
 * must use the same ones.
 */
package com.jalnevia.strata.restore

import android.content.Context
import android.net.Uri
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnevia.strata.backup.EntryError
import com.jalnevia.strata.backup.OpenableFile
import com.jalnevia.strata.backup.RestoreProgress
import com.jalnevia.strata.backup.RestoreResult
import java.io.File

/**
 * Enqueues restore work and converts its input, progress and output [Data].
 * Progress keys carry an `r_` prefix.
 */
object RestoreWork {
    /** Tag on every restore worker. */
    const val TAG = "strata-restore"

    private const val NAME_PREFIX = "strata-restore-"

    /**
     * Each destination gets its own name, so restores to different destinations can run side by
     * side, while a repeat for the same destination hits KEEP; for example "abc" becomes
     * "strata-restore-abc".
     */
    fun uniqueName(destinationId: String) = NAME_PREFIX + destinationId

    /**
     * It is resolved from the application context, so every Context passed in gives the same
     * directory.
     */
    fun checkpointDir(context: Context): File =
        File(context.applicationContext.filesDir, "restore")

    // ---- inputs -------------------------------------------------------------

    const val KEY_DESTINATION = "destination"
    const val KEY_DEVICE = "device"
    const val KEY_DEVICE_NAME = "device_name"
    const val KEY_SNAPSHOT = "snapshot"
    const val KEY_SETS = "sets"
    const val KEY_TREE = "tree"
    const val KEY_DIRECT = "direct"
    const val KEY_ACCOUNT_TYPE = "account_type"
    const val KEY_ACCOUNT_NAME = "account_name"

    fun start(context: Context, request: RestoreRequest) {
        val input = Data.Builder()
            .putString(KEY_DESTINATION, request.destinationId)
            .putString(KEY_DEVICE, request.deviceId)
            .putString(KEY_DEVICE_NAME, request.deviceName)
            .putString(KEY_SNAPSHOT, request.snapshotId)
            .putStringArray(KEY_SETS, request.sets.toTypedArray())
            .putString(KEY_TREE, request.filesTree)
            .putStringArray(
                KEY_DIRECT,
                request.directTrees.map { (set, tree) -> "$set\u0000$tree" }.toTypedArray(),
            )
            .putString(KEY_ACCOUNT_TYPE, request.contactsAccountType)
            .putString(KEY_ACCOUNT_NAME, request.contactsAccountName)
            .build()
        // If the expedited quota is used up, WorkManager runs this as ordinary work instead of
        // rejecting it.
        val work = OneTimeWorkRequest.Builder(RestoreWorker::class.java)
            .setInputData(input)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag(TAG)
            .build()
        // KEEP: a restore already queued or running for this destination is left in place.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(uniqueName(request.destinationId), ExistingWorkPolicy.KEEP, work)
    }

    /**
     * Missing required strings become empty and missing sets become an empty set, while filesTree
     * and both account fields stay null when absent.
     */
    fun requestOf(data: Data) = RestoreRequest(
        destinationId = data.getString(KEY_DESTINATION).orEmpty(),
        deviceId = data.getString(KEY_DEVICE).orEmpty(),
        deviceName = data.getString(KEY_DEVICE_NAME).orEmpty(),
        snapshotId = data.getString(KEY_SNAPSHOT).orEmpty(),
        sets = data.getStringArray(KEY_SETS)?.toSet().orEmpty(),
        filesTree = data.getString(KEY_TREE),
        directTrees = data.getStringArray(KEY_DIRECT).orEmpty().mapNotNull { entry ->
            val i = entry.indexOf('\u0000')
            if (i <= 0) null else entry.substring(0, i) to entry.substring(i + 1)
        }.toMap(),
        contactsAccountType = data.getString(KEY_ACCOUNT_TYPE),
        contactsAccountName = data.getString(KEY_ACCOUNT_NAME),
    )

    // ---- progress -----------------------------------------------------------

    const val P_FILES_DONE = "r_files_done"
    const val P_FILES_TOTAL = "r_files_total"
    const val P_BYTES_DONE = "r_bytes_done"
    const val P_BYTES_TOTAL = "r_bytes_total"
    const val P_SET = "r_set"
    const val P_SET_FILES_DONE = "r_set_files_done"
    const val P_SET_FILES_TOTAL = "r_set_files_total"

    fun progressOf(info: WorkInfo): RestoreProgress? {
        val data = info.progress
        // A missing files-total key means no progress has been published yet, so this returns null
        // rather than a zeroed progress. Other missing keys read as 0 or null.
        if (!data.keyValueMap.containsKey(P_FILES_TOTAL)) return null
        return RestoreProgress(
            filesDone = data.getInt(P_FILES_DONE, 0),
            filesTotal = data.getInt(P_FILES_TOTAL, 0),
            bytesDone = data.getLong(P_BYTES_DONE, 0),
            bytesTotal = data.getLong(P_BYTES_TOTAL, 0),
            null,
            set = data.getString(P_SET),
            setFilesDone = data.getInt(P_SET_FILES_DONE, 0),
            setFilesTotal = data.getInt(P_SET_FILES_TOTAL, 0),
        )
    }

    // ---- outputs ------------------------------------------------------------

    const val OUT_RESTORED = "restored"
    const val OUT_SKIPPED = "skipped"
    const val OUT_RESUMED = "resumed"
    const val OUT_OPEN_URIS = "open_uris"
    const val OUT_OPEN_MIMES = "open_mimes"
    const val OUT_OPEN_LABELS = "open_labels"
    const val OUT_ERRORS = "errors" // "path\u0000message"
    const val OUT_ERROR_COUNT = "error_count"
    const val OUT_SAVED = "saved"
    const val OUT_ARCHIVE_SETS = "archive_sets"
    const val OUT_ARCHIVE_PATHS = "archive_paths"
    const val OUT_WRITTEN = "written"
    const val OUT_FAILURE = "failure"

    fun resultOf(data: Data): RestoreResult {
        // URIs, MIME types and labels are parallel arrays matched by index. Only indices present
        // in all three become files, so 3 URIs with 2 MIME types give 2 files.
        val uris = data.getStringArray(OUT_OPEN_URIS).orEmpty()
        val mimes = data.getStringArray(OUT_OPEN_MIMES).orEmpty()
        val labels = data.getStringArray(OUT_OPEN_LABELS).orEmpty()
        // Archive sets and paths are also paired by index: surplus entries in either array are
        // ignored, and a repeated set keeps its last path.
        val archiveSets = data.getStringArray(OUT_ARCHIVE_SETS).orEmpty()
        val archivePaths = data.getStringArray(OUT_ARCHIVE_PATHS).orEmpty()
        return RestoreResult(
            restored = data.getInt(OUT_RESTORED, 0),
            skipped = data.getInt(OUT_SKIPPED, 0),
            errors = data.getStringArray(OUT_ERRORS).orEmpty().map { entry ->
                val i = entry.indexOf('\u0000')
                // The split happens at the first NUL. With no NUL, the whole entry is the path and
                // the message is empty.
                EntryError(
                    "",
                    path = if (i < 0) entry else entry.substring(0, i),
                    message = if (i < 0) "" else entry.substring(i + 1),
                )
            },
            toOpen = uris.indices
                .filter { it < mimes.size && it < labels.size }
                .map { OpenableFile(Uri.parse(uris[it]), mimes[it], labels[it]) },
            savedTo = data.getStringArray(OUT_SAVED).orEmpty().toList(),
            resumed = data.getInt(OUT_RESUMED, 0),
            errorCount = data.getInt(OUT_ERROR_COUNT, 0),
            archives = archiveSets.indices
                .filter { it < archivePaths.size }
                .associate { archiveSets[it] to archivePaths[it] },
            written = data.getStringArray(OUT_WRITTEN).orEmpty().toList(),
        )
    }
}
