package com.jalnevia.strata.provider

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.hasKeyWithValueOfType
import androidx.work.workDataOf
import com.jalnevia.strata.R
import com.jalnevia.strata.data.DownloadSink
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Uploads a staged local file to Drive in the background and tells the provider
 * about the result.
 *
 * When the upload cannot complete, the bytes are saved through [DownloadSink]
 * before the staged copy is dropped, and a notification names where they went.
 */
class DriveUploadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val local = inputData.getString(KEY_LOCAL)?.let(::File) ?: return Result.failure()
        val remote = inputData.getString(KEY_REMOTE) ?: return Result.failure()
        // Success rather than failure lets later uploads appended to the same unique chain still
        // run.
        if (!local.isFile) return Result.success() // nothing left to upload

        val account = inputData.getString(KEY_ACCOUNT)
        val ifVersion = inputData.takeIf { it.hasKeyWithValueOfType<String>(KEY_IF_VERSION) }
            ?.getString(KEY_IF_VERSION)
        // The policy is stored by name; a missing or unknown name falls back to a conflict copy.
        val policy = runCatching {
            CollisionPolicy.valueOf(inputData.getString(KEY_COLLISION) ?: "")
        }.getOrDefault(CollisionPolicy.CONFLICT_COPY)
        // Whether progress is shown is decided when the upload is enqueued.
        val expedited = inputData.getBoolean(KEY_NOTIFY, false)
        // Seconds with a fraction, e.g. a lastModified of 1500 ms gives 1.5.
        val mtime = inputData.getDouble(KEY_MTIME, local.lastModified() / 1000.0)

        val name = DocumentIds.nameOf(remote)
        // Without the signed-in account the upload was staged for, wait a limited
        // number of attempts before giving up.
        val access = DriveAccess.current(applicationContext)
        // A different signed-in account also waits, so the file never goes to an account it was
        // not staged for. runAttemptCount starts at 0, giving 30 retries before giving up.
        if (access == null || (account != null && access.accountKey != account)) {
            return if (runAttemptCount < MAX_WAIT_ATTEMPTS) Result.retry()
            else giveUp(local, name, expedited, applicationContext.getString(R.string.provider_upload_signed_out))
        }
        // This uses the same id as getForegroundInfo, so progress replaces the foreground
        // notification instead of adding another.
        if (expedited) TransferNotifications.progress(applicationContext, id.hashCode(), name, 0, 0)

        // The ledger resolves the version the upload is guarded on.
        val guard = access.ledger.resolve(remote, ifVersion)

        return try {
            val outcome = access.uploader().upload(local, remote, mtime, guard, policy) { sent, total ->
                if (expedited) TransferNotifications.progress(applicationContext, id.hashCode(), name, sent, total)
                setProgressAsync(workDataOf(PROGRESS_SENT to sent, PROGRESS_TOTAL to total))
            }

            // A new version is adopted into the assembled tree, which takes over the
            // staged file. A failed adopt is not fatal: the file is still in Drive.
            if (!outcome.renamed) access.ledger.committed(remote, guard, outcome.version)
            // With no new version there is nothing to adopt, so this is false and the staged file
            // is deleted below.
            val adopted = outcome.version?.let {
                runCatching { access.assembled.adopt(outcome.path, it, local) }.isSuccess
            } ?: false
            // Only a staged file that was not adopted is left to clean up.
            if (!adopted) local.delete()

            access.recents.record(outcome.path, outcome.size, mtime)
            access.invalidate(DocumentIds.parentPath(outcome.path))
            StrataDocumentsProvider.notifyChildrenChanged(
                applicationContext, DocumentIds.parentPath(outcome.path),
            )
            if (expedited || outcome.renamed) {
                TransferNotifications.done(applicationContext, id.hashCode(), outcome.path, outcome.renamed)
            }
            Result.success()
        } catch (error: KeyMissingException) {
            // Missing keys and expired sessions retry without the sign-in attempt limit.
            Result.retry()
        } catch (error: SessionExpiredException) {
            Result.retry()
        } catch (error: StrataApiException) {
            // Other 4xx answers will not change on a retry, so the file is given up and the
            // failure is always notified. 401, 408 and 429 (auth, timeout, rate limit) are left to
            // retry along with 5xx.
            if (error.httpStatus in 400..499 && error.httpStatus != 401 && error.httpStatus != 408 && error.httpStatus != 429) {
                // A client error that retrying will not fix: preserve the file and report it.
                giveUp(local, name, true, error.message ?: "Refused")
            } else {
                Result.retry()
            }
        } catch (error: IOException) {
            Result.retry()
        }
    }

    /**
     * Drive is not coming back for this file, so secure it somewhere the user can
     * find it. Only after that copy is safe is the staged one dropped.
     */
    private fun giveUp(local: File, name: String, expedited: Boolean, reason: String): Result {
        val saved = try {
            local.inputStream().use { DownloadSink.save(applicationContext, name, it, local.length()) }
        } catch (e: Exception) {
            null
        }
        // The staged copy is removed only once the save returned a result. If saving threw, the
        // file stays on disk and the reason alone is reported.
        if (saved != null) local.delete()
        val message = if (saved != null) {
            applicationContext.getString(R.string.provider_upload_kept, reason, saved.location)
        } else {
            reason
        }
        // A saved copy is always announced, even for quiet uploads, so the user learns where it
        // went.
        if (expedited || saved != null) {
            TransferNotifications.failed(applicationContext, id.hashCode(), name, message)
        }
        return Result.failure()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // A missing remote path gives an empty title rather than an exception.
        val name = inputData.getString(KEY_REMOTE)?.let(DocumentIds::nameOf) ?: ""
        return ForegroundInfo(
            id.hashCode(),
            TransferNotifications.build(applicationContext, name, 0, 0),
        )
    }

    companion object {
        const val KEY_LOCAL = "local"
        const val KEY_REMOTE = "remote"
        const val KEY_IF_VERSION = "if_version"
        const val KEY_COLLISION = "collision"
        const val KEY_NOTIFY = "notify"
        const val KEY_MTIME = "mtime"

        /** Progress key for the bytes sent so far. */
        const val PROGRESS_SENT = "sent"

        /** Progress key for the total bytes to send. */
        const val PROGRESS_TOTAL = "total"

        const val KEY_ACCOUNT = "account"

        /** Work tag shared by all uploads. */
        const val TAG = "strata-upload"

        /** Don't wait forever for sign-in before declaring the upload lost. */
        private const val MAX_WAIT_ATTEMPTS = 30

        /**
         * Queues an upload of [local] to [remote] for the account of [drive].
         */
        fun enqueue(
            context: Context,
            drive: DriveAccess,
            local: File,
            remote: String,
            ifVersion: String?,
            collision: CollisionPolicy,
            notify: Boolean,
            /** Modification time in seconds; defaults to the local file's. */
            mtime: Double = local.lastModified() / 1000.0,
        ) {
            val data = Data.Builder()
                .putString(KEY_LOCAL, local.absolutePath)
                .putString(KEY_REMOTE, remote)
                .putString(KEY_COLLISION, collision.name)
                .putBoolean(KEY_NOTIFY, notify)
                .putDouble(KEY_MTIME, mtime)
                .putString(KEY_ACCOUNT, drive.accountKey)
                .also { if (ifVersion != null) it.putString(KEY_IF_VERSION, ifVersion) }.build()
            val request = OneTimeWorkRequestBuilder<DriveUploadWorker>()
                .setInputData(data)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(TAG)
                .build()
            // One chain per account and path, so saves of the same file run in order.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "$TAG:${drive.accountKey}:$remote",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }
    }
}
