package com.jalnevia.strata.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.data.ClientConfigFetcher
import com.jalnevia.strata.data.ClientConfigStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background pull of the remote client config: fetch + cache it, then hand it to
 * [ClientConfigScheduler] to re-state the backup schedule and surface any
 * critical notice.
 *
 * Always reports success; a failed fetch or save falls back to the cached config.
 */
class ClientConfigWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * The fetch and store access run on the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = ClientConfigStore.forContext(applicationContext)
        // Any failure, including reading settings, yields null and falls through to the cache.
        val body = runCatching {
            val settings = AppSettings(applicationContext)
            ClientConfigFetcher().fetch(settings.serverUrl, "1.7.0")
        }.getOrNull()

        // Save the fetched body, or fall back to whatever is cached.
        val merged = body?.let { runCatching { store.save(it) }.getOrNull() }
        // Only a freshly saved config is published. A cached fallback is not.
        if (merged != null) ClientConfigStore.publish(merged)
        val current = merged ?: store.load()
        ClientConfigScheduler.apply(applicationContext, current)
        // The worker never retries; the next periodic run is the next attempt.
        Result.success()
    }
}
