package com.jalnevia.strata.account

import android.accounts.Account
import android.content.Context
import android.content.SyncResult
import android.os.RemoteException
import android.util.Log

import com.jalnevia.strata.account.pim.PimBaseStore
import com.jalnevia.strata.account.pim.PimClient
import com.jalnevia.strata.account.pim.PimHttpException
import com.jalnevia.strata.account.pim.PimRemote
import com.jalnevia.strata.account.pim.PimSyncReport
import com.jalnevia.strata.data.SessionBundle
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository

import java.io.File

/**
 * The plumbing the PIM syncers share: resolving the session the sync account
 * stands for, and turning a sync's outcome into the [SyncResult] counters.
 */
internal object PimSyncSupport {

    private const val TAG = "StrataPimSync"

    /**
     * This sits under noBackupFilesDir, so the stored bases are left out of device backups.
     */
    fun bases(context: Context): PimBaseStore =
        PimBaseStore(File(context.noBackupFilesDir, "nb_pim_base"))

    /**
     * The repository plus its current session — or null after recording an
     * auth failure, when the signed-in user is not the one this account
     * stands for.
     */
    fun session(
        context: Context,
        account: Account,
        syncResult: SyncResult,
    ): Pair<StrataRepository, SessionBundle>? {
        val repo = StrataRepository(context.applicationContext)
        val session = repo.currentSession()
        // Signing in as a different user makes this account's syncs fail with an auth count, never
        // sync that user's data.
        if (session == null || StrataAccounts.accountName(session) != account.name) {
            syncResult.stats.numAuthExceptions += 1
            return null
        }
        return repo to session
    }

    /** A remote for [session], using the repository's authenticated HTTP client. */
    fun remote(repo: StrataRepository, session: SessionBundle): PimRemote {
        return PimClient(repo.authedHttpClient(), session.baseUrl)
    }

    fun record(report: PimSyncReport, syncResult: SyncResult) {
        // Downloads count as inserts and uploads as updates. Deletes on both sides are summed, so
        // 2 on the phone plus 1 on the server adds 3.
        syncResult.stats.numInserts += report.downloaded
        syncResult.stats.numUpdates += report.uploaded
        syncResult.stats.numDeletes += report.deletedOnPhone + report.deletedOnServer
        // Failed items are counted as skipped and logged, but they do not stop the sync.
        syncResult.stats.numSkippedEntries += report.failed.size
        syncResult.stats.numConflictDetectedExceptions += report.conflicts
        if (report.failed.isNotEmpty()) {
            Log.w(
                TAG,
                "Not synced: " + report.failed.joinToString("; "),
            )
        }
    }

    /**
     * Runs [body] and converts a sync's failures into the counters Android
     * reads to decide retries. A PIM auth failure and an unauthorized session
     * read count as auth exceptions; other failures as I/O or database errors.
     */
    fun guarded(syncResult: SyncResult, body: () -> Unit) {
        // Only the exception types below are caught; any other exception leaves this method.
        try {
            body()
        } catch (e: PimHttpException) {
            // Auth exceptions count as a hard error for the framework, while I/O exceptions count
            // as a soft error that it may retry.
            if (e.isAuth) syncResult.stats.numAuthExceptions += 1
            else syncResult.stats.numIoExceptions += 1
            // Only the status and code are logged, not the message.
            Log.w(TAG, "PIM sync stopped: ${e.httpStatus} ${e.code}")
        } catch (e: StrataApiException) {
            if (e.isUnauthorized) syncResult.stats.numAuthExceptions += 1
            else syncResult.stats.numIoExceptions += 1
            Log.w(TAG, "PIM sync stopped: ${e.httpStatus} ${e.code}")
        } catch (e: java.io.IOException) {
            syncResult.stats.numIoExceptions += 1
            Log.w(TAG, "PIM sync stopped: ${e.message}")
        } catch (e: RemoteException) {
            // A provider failure marks the sync as a database error, which is a hard error.
            syncResult.databaseError = true
            Log.w(TAG, "PIM sync stopped by the provider: ${e.message}")
        } catch (e: android.content.OperationApplicationException) {
            syncResult.databaseError = true
            Log.w(TAG, "PIM sync stopped by the provider: ${e.message}")
        }
    }
}
