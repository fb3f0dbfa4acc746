/*
 * Makes sure ML Kit's subject segmentation module is present before segmentation runs. It first
 * requires Play Services to report SUCCESS. It then asks the ModuleInstall client whether the
 * module is available and, if not, requests the install and waits on a CompletableDeferred that
 * the install listener completes. Each outcome is reported through onState. OPTIONS is the single
 * configuration shared with PlayServicesSubjects.find, so the module checked here is the one later
 * used. The Task.await extension bridges the Play Services tasks into coroutines.
 */
package com.jalnevia.strata.ui.subject

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Makes sure ML Kit's Subject Segmentation module is installed, downloading it
 * on demand through [ModuleInstall]'s client.
 *
 * The availability check and the install request are bounded by
 * [CHECK_TIMEOUT_MS], the wait for the download to finish by
 * [DOWNLOAD_TIMEOUT_MS].
 */
object SubjectModel {

    const val CHECK_TIMEOUT_MS = 20_000L
    const val DOWNLOAD_TIMEOUT_MS = 180_000L

    /**
     * Built once on first use: multiple subjects, each with its own bitmap.
     * PlayServicesSubjects.find keeps only subjects whose bitmap is present.
     */
    val OPTIONS: SubjectSegmenterOptions by lazy {
        SubjectSegmenterOptions.Builder()
            .enableMultipleSubjects(
                SubjectSegmenterOptions.SubjectResultOptions.Builder()
                    .enableSubjectBitmap()
                    .build(),
            )
            .build()
    }

    // ── Utils ─────────────────────────────────────────────────────────

    /** Download progress in percent, or null when the total size is unknown. */
    fun percent(downloaded: Long, total: Long): Int? =
        if (total <= 0) null
        else ((downloaded * 100) / total).toInt().coerceIn(0, 100)

    /**
     * Returns true if the model is (or just became) available, false otherwise.
     */
    suspend fun ensure(context: Context, onState: (SubjectModelState) -> Unit): Boolean {
        // Only the application context reaches the Play Services and ML Kit clients.
        val appContext = context.applicationContext

        // Bail out before any module install API is called when Play Services
        // is missing or its state can't be read.
        val playServicesResult = runCatching {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
        }.getOrNull()

        // A thrown exception becomes null through getOrNull and also fails this check, so both
        // errors and any non-SUCCESS code report NO_PLAY_SERVICES.
        if (playServicesResult != ConnectionResult.SUCCESS) {
            onState(SubjectModelState.Unavailable(SubjectModelState.Reason.NO_PLAY_SERVICES))
            return false
        }

        // These are declared outside try so the finally block can close or unregister whatever was
        // created before an exception or an early return.
        var segmenter: SubjectSegmenter? = null
        var releaseListener: (() -> Unit)? = null
        return try {
            val moduleInstallClient = ModuleInstall.getClient(appContext)
            // This segmenter only names the API for the availability query and the install
            // request; it is never used to process images here.
            val subjectSegmenter = SubjectSegmentation.getClient(OPTIONS).also {
                segmenter = it
            }

            // Null means the query timed out; otherwise this is the module's availability as a
            // Boolean.
            val areModulesAlreadyAvailable = withTimeoutOrNull(CHECK_TIMEOUT_MS) {
                moduleInstallClient
                    .areModulesAvailable(subjectSegmenter)
                    .await()
                    .areModulesAvailable()
            }

            // The availability check itself timed out.
            if (areModulesAlreadyAvailable == null) {
                onState(SubjectModelState.Unavailable(SubjectModelState.Reason.TIMED_OUT))
                // Returning from inside try still runs finally, so the segmenter is closed.
                return false
            }

            if (areModulesAlreadyAvailable) {
                onState(SubjectModelState.Ready)
                true
            } else {
                // The first Downloading carries null percent because no progress has arrived yet.
                onState(SubjectModelState.Downloading(null))
                val done = CompletableDeferred<Boolean>()
                // Progress updates are posted to the main looper, so onState for progress runs on
                // the main thread.
                val mainHandler = Handler(Looper.getMainLooper())

                val listener = InstallStatusListener { update ->
                    when (update.installState) {
                        // CompletableDeferred completes only once, so later terminal updates are
                        // ignored.
                        ModuleInstallStatusUpdate.InstallState.STATE_FAILED,
                        ModuleInstallStatusUpdate.InstallState.STATE_CANCELED,
                            -> done.complete(false)

                        ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED -> done.complete(true)
                        else -> {
                            // For example, 30 of 120 bytes gives Downloading(25); a total of zero
                            // or less gives Downloading(null).
                            update.progressInfo?.let { progress ->
                                val downloadingState =
                                    SubjectModelState.Downloading(
                                        percent(progress.bytesDownloaded, progress.totalBytesToDownload)
                                    )

                                // Report progress on the main thread, and only while
                                // the install hasn't finished yet.
                                mainHandler.post {
                                    // A post queued before completion is dropped once done is
                                    // completed, so progress is not reported after the final
                                    // result.
                                    if (!done.isCompleted) onState(downloadingState)
                                }
                            }
                        }
                    }
                }

                // Stored so finally can unregister the listener even if the install request
                // throws.
                releaseListener = { moduleInstallClient.unregisterListener(listener) }
                val installRequest = ModuleInstallRequest.Builder()
                    .addApi(subjectSegmenter)
                    .setListener(listener)
                    .build()

                // Only the acceptance of the install request is bounded here; the download itself
                // is bounded by DOWNLOAD_TIMEOUT_MS below.
                val installResponse = withTimeoutOrNull(CHECK_TIMEOUT_MS) {
                    moduleInstallClient.installModules(installRequest).await()
                }

                // A timed out install request unregisters the listener too.
                if (installResponse == null) {
                    runCatching { moduleInstallClient.unregisterListener(listener) }
                    onState(SubjectModelState.Unavailable(SubjectModelState.Reason.TIMED_OUT))
                    return false
                }

                // When the module was already installed, no listener update is awaited.
                if (installResponse.areModulesAlreadyInstalled()) {
                    onState(SubjectModelState.Ready)
                    return true
                }

                // Null here means a timeout, which is kept distinct from false, a reported failure
                // or cancel.
                val result = withTimeoutOrNull(DOWNLOAD_TIMEOUT_MS) { done.await() }

                runCatching { moduleInstallClient.unregisterListener(listener) }

                when (result) {
                    true -> {
                        onState(SubjectModelState.Ready)
                        true
                    }

                    false -> {
                        onState(SubjectModelState.Unavailable(SubjectModelState.Reason.DOWNLOAD_FAILED))
                        false
                    }

                    null -> {
                        // Distinct from a real failure ("false" above) — the wait
                        // simply never resolved.
                        onState(SubjectModelState.Unavailable(SubjectModelState.Reason.TIMED_OUT))
                        false
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as
            // DOWNLOAD_FAILED.
            throw e
        } catch (_: Throwable) {
            // Any other error, including a failed Task surfaced by await during the check or the
            // install, is reported as DOWNLOAD_FAILED.
            onState(SubjectModelState.Unavailable(SubjectModelState.Reason.DOWNLOAD_FAILED))
            false
        } finally {
            // Wrapped in runCatching so a cleanup error cannot replace the result. The listener
            // may be unregistered a second time here after an earlier explicit unregister.
            runCatching { releaseListener?.invoke() }
            runCatching { segmenter?.close() }
        }
    }
}

/**
 * Suspends until the Task settles, then resumes with its result or throws its failure.
 */
suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A canceled Task cancels the waiting coroutine, which ensure rethrows as cancellation.
    addOnCanceledListener { cont.cancel() }
}
