/*
 * Runs the calendar sync for one account. It opens a session and lists the remote collections,
 * keeping only the calendar ones. It then removes local calendars that are missing from that list.
 * For each remaining collection, it ensures a local calendar and runs PimSyncEngine with a
 * CalendarLocalStore and a token store bound to that calendar id. Any caught failure ends the
 * whole run and is recorded in syncResult.
 */
package com.jalnevia.strata.account

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.OperationApplicationException
import android.content.SyncResult
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import com.jalnevia.strata.account.pim.EventCodec
import com.jalnevia.strata.account.pim.PimHttpException
import com.jalnevia.strata.account.pim.PimSyncEngine
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * Syncs every remote calendar collection of the account into a local calendar
 * and drops local calendars whose collection is gone.
 */
internal class CalendarSyncAdapter(context: Context) : AbstractThreadedSyncAdapter(context, true, false) {

    override fun onPerformSync(
        account: Account,
        extras: Bundle,
        authority: String,
        provider: ContentProviderClient,
        syncResult: SyncResult,
    ) {
        // Without a session, the method returns before any remote or provider call.
        val session = PimSyncSupport.session(context, account, syncResult) ?: return
        val (repository, bundle) = session
        val bases = PimSyncSupport.bases(context)
        try {
            val remote = PimSyncSupport.remote(repository, bundle)
            val collections = remote.collections().filter { it.isCalendar }
            val calendars = StrataCalendars(provider, account)
            // Skipped when the listing is empty, so an empty result never removes every local
            // calendar.
            if (collections.isNotEmpty()) {
                calendars.removeMissing(collections.map { it.collectionId }.toSet(), bases)
            }
            // Collections are synced one after another; an exception stops the remaining ones,
            // while reports already recorded for earlier collections stay in syncResult.
            for (collection in collections) {
                val calendarId = calendars.ensure(collection)
                val report = PimSyncEngine(
                    remote = remote,
                    codec = EventCodec(),
                    local = CalendarLocalStore(
                        provider = provider,
                        account = account,
                        calendarId = calendarId,
                        collectionId = collection.collectionId,
                        bases = bases,
                    ),
                    tokens = CalendarSyncTokens(provider, account, calendarId),
                    collectionId = collection.collectionId,
                ).sync()
                PimSyncSupport.record(report, syncResult)
            }
        } catch (error: PimHttpException) {
            // Auth failures raise numAuthExceptions, which the framework treats as a hard error;
            // other HTTP failures raise numIoExceptions, a soft error the framework may retry.
            if (error.isAuth) syncResult.stats.numAuthExceptions++ else syncResult.stats.numIoExceptions++
            Log.w("StrataPimSync", "PIM sync stopped: ${error.httpStatus} ${error.code}")
        } catch (error: StrataApiException) {
            if (error.isUnauthorized) syncResult.stats.numAuthExceptions++ else syncResult.stats.numIoExceptions++
            Log.w("StrataPimSync", "PIM sync stopped: ${error.httpStatus} ${error.code}")
        } catch (error: IOException) {
            syncResult.stats.numIoExceptions++
            Log.w("StrataPimSync", "PIM sync stopped: ${error.message}")
        } catch (error: RemoteException) {
            // Provider failures set databaseError, which SyncResult counts as a hard error.
            syncResult.databaseError = true
            Log.w("StrataPimSync", "PIM sync stopped by the provider: ${error.message}")
        } catch (error: OperationApplicationException) {
            syncResult.databaseError = true
            Log.w("StrataPimSync", "PIM sync stopped by the provider: ${error.message}")
        }
    }
}
