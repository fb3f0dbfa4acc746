package com.jalnevia.strata.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.provider.ContactsContract

import com.jalnevia.strata.data.SessionBundle

import java.net.URI

/**
 * The device's view of the Strata account.
 *
 * The user signs in once. The sync accounts are derived from that sign-in and are never asked for
 * a password again — [StrataAuthenticator] hands the sync framework the token it stored.
 */
object StrataAccounts {

    const val ACCOUNT_TYPE = "com.jalnevia.strata.account"
    const val CONTACTS_AUTHORITY = "com.android.contacts"
    const val CALENDAR_AUTHORITY = "com.android.calendar"

    /** The account manager stores a description of the account with it. */
    const val KEY_BASE_URL = "base_url"
    const val KEY_USERNAME = "username"

    /**
     * Set when the account should be created the moment the user finishes signing in — see
     * [StrataAuthenticator.signInIntent].
     */
    const val EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN = "com.jalnevia.strata.account.ADD_AFTER_SIGN_IN"

    /** Interval of the periodic sync, in seconds. */
    const val PERIODIC_SYNC_SECONDS = 2L * 60 * 60

    /**
     * `user@host`.
     *
     * When the host cannot be parsed, the username alone is used.
     */
    fun accountName(username: String, baseUrl: String): String {
        val host = runCatching { URI(baseUrl.trim()).host }
            .getOrNull()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
        val name = username.trim()
        return if (host == null) name else "$name@$host"
    }

    fun accountName(session: SessionBundle): String =
        accountName(session.username, session.baseUrl)

    /** The Strata sync accounts present on this device. */
    fun accounts(context: Context) =
        AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).toList()

    /**
     * Lookup is by the derived name alone, so two sessions with the same username and host resolve
     * to the same account.
     */
    fun accountFor(context: Context, session: SessionBundle) =
        accounts(context).firstOrNull { it.name == accountName(session) }

    /**
     * Create the device account for [session] if it does not already exist, make it sync, and ask
     * for the first sync.
     *
     * Returns the account, or null if the platform refused to create it.
     */
    fun ensureAccount(context: Context, session: SessionBundle): Account? {
        val account = Account(accountName(session), ACCOUNT_TYPE)
        val manager = AccountManager.get(context)

        // Account equality is name plus type, so an existing account is reused, not added twice. A
        // false return from addAccountExplicitly means the platform refused.
        if (accounts(context).none { it == account } &&
            !manager.addAccountExplicitly(account, null, null)
        ) {
            return null
        }

        // User data is rewritten on every call, so a reused account picks up the session's current
        // base URL.
        manager.setUserData(account, KEY_BASE_URL, session.baseUrl)
        manager.setUserData(account, KEY_USERNAME, session.username)

        // An account must be marked syncable for the framework to run its adapters. Re-adding a
        // periodic sync with the same account, authority and extras updates its interval and does
        // not stack a second schedule.
        for (authority in listOf(CONTACTS_AUTHORITY, CALENDAR_AUTHORITY)) {
            ContentResolver.setIsSyncable(account, authority, 1)
            ContentResolver.setSyncAutomatically(account, authority, true)
            ContentResolver.addPeriodicSync(
                account,
                authority,
                Bundle.EMPTY,
                PERIODIC_SYNC_SECONDS,
            )
        }

        // Make the account's ungrouped contacts visible and synced; a failure here is ignored.
        runCatching {
            val settings = ContentValues().apply {
                put(ContactsContract.Settings.ACCOUNT_NAME, account.name)
                put(ContactsContract.Settings.ACCOUNT_TYPE, account.type)
                put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
                put(ContactsContract.Settings.SHOULD_SYNC, 1)
            }
            context.contentResolver.insert(ContactsContract.Settings.CONTENT_URI, settings)
        }

        requestSync(account)
        return account
    }

    /** Ask both authorities for a pass now instead of waiting for the scheduler. */
    fun requestSync(account: Account) {
        val extras = Bundle().apply {
            putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        }
        ContentResolver.requestSync(account, CONTACTS_AUTHORITY, extras)
        // Each request gets its own copy of the extras.
        ContentResolver.requestSync(account, CALENDAR_AUTHORITY, Bundle(extras))
    }

    /** Ask every Strata account to sync. */
    fun requestSyncAll(context: Context) {
        for (account in accounts(context)) requestSync(account)
    }

    fun removeAccount(context: Context, account: Account) {
        // The result of the removal is not checked.
        AccountManager.get(context).removeAccountExplicitly(account)
    }
}
