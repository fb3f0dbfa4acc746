/*
 * When the backup feature is on, queues a media backup run for every destination that wants media,
 * then re-arms the media trigger.
 */
package com.jalnevia.strata.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jalnevia.strata.data.ClientConfigStore

class MediaTriggerWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        if (!ClientConfigStore.current(applicationContext).features.backup) return Result.success()
        // Enqueue failures are caught per destination, so one failure does not stop the others.
        BackupConfigStore(applicationContext).destinations()
            .filter { BackupScheduler.wantsMedia(it) }
            .forEach { destination ->
                runCatching { BackupScheduler.enqueueMediaRun(applicationContext, destination) }
            }
        BackupScheduler.armMediaTrigger(applicationContext, true)
        return Result.success()
    }
}
