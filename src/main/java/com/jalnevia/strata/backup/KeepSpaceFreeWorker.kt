/*
 * Schedules a background pass of KeepSpaceFree through WorkManager: enqueue first checks the saved
 * keepFree setting and queues one unique request, and doWork runs the pass and reports success.
 */
package com.jalnevia.strata.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/**
 * Runs [KeepSpaceFree] in the background. Any failure other than cancellation is swallowed,
 * so the work always ends in success.
 */
class KeepSpaceFreeWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // Cancellation is rethrown so WorkManager can stop the coroutine; any other exception is
        // dropped, so no retry follows.
        try { KeepSpaceFree(applicationContext).run() } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        return Result.success()
    }

    companion object {
        const val NAME = "strata-keep-space-free"
        fun enqueue(context: Context) {
            if (!SpaceSettingsStore(context).load().keepFree) return
            val req = OneTimeWorkRequest.Builder(KeepSpaceFreeWorker::class.java).build()
            // With KEEP, a call made while this name is queued or running keeps the existing
            // request and drops the new one.
            WorkManager.getInstance(context).enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, req)
        }
    }
}
