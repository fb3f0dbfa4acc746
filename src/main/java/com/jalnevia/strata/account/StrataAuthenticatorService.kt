/*
 * Binds the platform to one StrataAuthenticator, created lazily on the first bind and reused on
 * later binds.
 */
package com.jalnevia.strata.account

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Hosts [StrataAuthenticator] for the platform. */
class StrataAuthenticatorService : Service() {

    private val authenticator by lazy { StrataAuthenticator(this) }

    override fun onBind(intent: Intent?): IBinder = authenticator.iBinder
}
