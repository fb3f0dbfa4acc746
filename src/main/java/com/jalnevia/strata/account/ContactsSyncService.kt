/*
 * Lazily builds one contacts sync adapter per process and hands its binder to every bind.
 */
package com.jalnevia.strata.account

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Hands the system the binder of the shared contacts [ContactsSyncAdapter]. */
class ContactsSyncService : Service() {

    override fun onBind(intent: Intent?): IBinder = adapter(this).syncAdapterBinder

    companion object {
        @Volatile private var instance: ContactsSyncAdapter? = null

        private fun adapter(context: Context): ContactsSyncAdapter =
            instance ?: synchronized(this) {
                instance ?: ContactsSyncAdapter(context.applicationContext).also { instance = it }
            }
    }
}
