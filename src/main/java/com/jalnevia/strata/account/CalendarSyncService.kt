/*
 * Serves the binder of one process-wide CalendarSyncAdapter, which is built lazily on first bind
 * from the application context.
 */
package com.jalnevia.strata.account

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Hosts [CalendarSyncAdapter] as a bound `SYNC_ADAPTER` service. */
class CalendarSyncService : Service() {
    override fun onBind(intent: Intent?): IBinder = adapter(this).syncAdapterBinder

    companion object {
        @Volatile private var instance: CalendarSyncAdapter? = null

        private fun adapter(context: Context): CalendarSyncAdapter =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two concurrent binds from each
                // building an adapter.
                instance ?: CalendarSyncAdapter(context.applicationContext).also { instance = it }
            }
    }
}
