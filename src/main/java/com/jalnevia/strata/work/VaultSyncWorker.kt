package com.jalnevia.strata.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataRepository

/**
 * Vault sync: refreshes the current session, replays the queued offline operations
 * and pulls a fresh listing.
 *
 * Without a session there is nothing to sync, which counts as success. A missing
 * key or an expired session also ends the run as a success; any other error
 * returns [Result.retry].
 */
class VaultSyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val repo = StrataRepository(applicationContext)
        // This check runs outside the try, so it cannot lead to a retry.
        val session = repo.currentSession() ?: return Result.success()

        // Steps run in order. A throw in refreshSession skips the replay and the listing.
        return try {
            repo.refreshSession(session)
            repo.replayQueuedOperations()
            // The listing result is discarded here.
            repo.listFiles(DriveLocation())

            Result.success()
        } catch (e: KeyMissingException) {
            // No key available: nothing to sync yet.
            Result.success()
        } catch (e: SessionExpiredException) {
            // Session can no longer be refreshed: nothing to sync.
            Result.success()
        } catch (e: Exception) {
            // Any other error: let WorkManager back off and retry.
            Result.retry()
        }
    }
}
