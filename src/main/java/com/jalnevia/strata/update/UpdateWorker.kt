package com.jalnevia.strata.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.UpdateContract
import com.jalnevia.strata.data.UpdateDecision
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The whole update in one background pass: manifest → policy → download → verify →
 * hand to the installer (or tell the user).
 *
 * Failure handling: a FAILED manual pass tells the user why; a failed background
 * download or install is RETRIED on the job's own backoff. The apk is only kept once
 * it is fully downloaded and verified.
 */
class UpdateWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    /**
     * Blocking network calls and whole-file hashing both happen below, so the entire pass runs on
     * the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        val settings = AppSettings(context)
        val manual = inputData.getBoolean(KEY_MANUAL, false)

        if (!manual && !settings.updateChecksEnabled) {
            return@withContext Result.success() // the user switched checks off; respect it.
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        val server = settings.serverUrl
        // A refused connection, a non-2xx reply, an empty body and an unparseable manifest all end
        // up as null.
        val contract = runCatching {
            client.newCall(Request.Builder().url(UpdateContract.manifestUrl(server)).get().build())
                .execute().use { response ->
                    if (response.isSuccessful) response.body?.string()?.let { body -> UpdateContract.parse(body) } else null
                }
        }.getOrNull()

        if (contract == null) {
            // A manual check reports an unreachable list; a background one ends quietly.
            return@withContext if (manual) failed(context, "", "the update list is unavailable")
            else Result.success()
        }

        val files = UpdateFiles(context)
        // A null decision means nothing applies, so leftover update files are cleared rather than
        // kept for later.
        val decision = UpdateContract.evaluate(contract, server, 14, "1.7.0")
            ?: run {
                files.clear()
                return@withContext Result.success()
            }

        val action = UpdatePolicy.decide(
            decision, manual = manual,
            autoInstall = settings.autoInstallUpdates,
            lastFailedCode = settings.failedUpdateVersionCode,
            rollout = ClientConfigStore.current(context).update,
            installId = settings.installId,
            installer = ApkInstaller.installerOf(context),
        )

        when (action) {
            is AutoInstall.Store -> {
                // Store installs are only told about the update, pointing at the store page.
                announceOnce(context, settings, decision, decision.storeUrl ?: decision.downloadUrl)
                return@withContext Result.success()
            }
            is AutoInstall.No -> {
                // "why is nothing happening" deserves an answer when someone is waiting.
                if (manual) return@withContext failed(context, decision.version, action.reason)
                // In the background the user is told once, and the job does not fail or retry.
                announceOnce(context, settings, decision, null)
                return@withContext Result.success()
            }
            AutoInstall.Yes -> Unit
        }

        try {
            val apk = files.apk(decision.versionCode)
            // An apk left by an earlier pass is reused only if its hash matches this decision.
            val alreadyThere = apk.exists() && run {
                // survived from an earlier pass? the hash is the only thing we trust.
                UpdatePolicy.sha256Hex(apk) == decision.sha256
            }
            if (!alreadyThere) {
                // On any mismatch, start from nothing so stale bytes never reach the installer.
                apk.delete()
                files.clear(decision.versionCode)
                val part = ApkDownloader(client).download(
                    decision.downloadUrl, files.part(decision.versionCode),
                    sizeBytes = decision.sizeBytes ?: 0,
                    sha256 = decision.sha256!!,
                )
                // the release signature, BEFORE the keep: bytes that fail to verify are
                // not an update (see verifyEd25519).
                if (decision.signed) {
                    val sig = ApkDownloader(client).signature("${decision.downloadUrl}.sig")
                    // Null counts as a failure here, just like an explicit mismatch.
                    if (UpdatePolicy.verifyEd25519(part, sig) != true) {
                        part.delete()
                        throw UpdateFailure("the build is not signed with the Strata release key")
                    }
                }
                // The download only takes the apk name after it has passed every check above.
                if (!part.renameTo(apk)) throw UpdateFailure("could not keep the download")
            }

            // The archive is checked before the installer is given the file.
            ApkInstaller.checkArchive(context, apk, decision.versionCode)
            ApkInstaller.commit(context, apk, decision.versionCode, decision.version)

            Result.success()
        } catch (failure: UpdateFailure) {
            // A manual pass reports once and stops; a background pass retries under WorkManager's
            // backoff.
            if (manual) failed(context, decision.version, failure.message ?: "update failed")
            else Result.retry()
        } catch (e: IOException) {
            if (manual) failed(context, decision.version, e.message ?: "network error")
            else Result.retry()
        }
    }

    /**
     * Returns failure, not retry, because the user has already been told why.
     */
    private fun failed(context: Context, version: String, reason: String): Result {
        UpdateNotifications.failed(context, version, reason)
        return Result.failure()
    }

    /** Tell the user about an update nobody installed for them — once per build. */
    private fun announceOnce(context: Context, settings: AppSettings, decision: UpdateDecision, externalUrl: String?) {
        // The marker is written before notifying, so each versionCode is announced at most once; a
        // newer build is announced again.
        if (settings.notifiedUpdateVersionCode == decision.versionCode) return // already asked
        settings.notifiedUpdateVersionCode = decision.versionCode
        UpdateNotifications.available(context, decision.version, externalUrl)
    }

    companion object {
        /** Input flag: the user started this pass rather than the schedule. */
        const val KEY_MANUAL = "manual"
    }
}
