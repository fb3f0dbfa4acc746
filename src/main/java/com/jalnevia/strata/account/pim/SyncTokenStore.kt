package com.jalnevia.strata.account.pim

import android.os.RemoteException

/**
 * Persistent store for a single sync token.
 */
interface SyncTokenStore {
    /**
     * Both calls may throw RemoteException, so callers have to handle it.
     */
    @Throws(RemoteException::class)
    fun get(): String?

    @Throws(RemoteException::class)
    fun set(token: String?)
}
