/*
 * Reads and writes one calendar's sync token in the CAL_SYNC1 column of that calendar's Calendars
 * row, addressed through the account-scoped URI that CalendarUris builds.
 */
package com.jalnevia.strata.account

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract

import com.jalnevia.strata.account.pim.SyncTokenStore

/**
 * The collection's sync token for the engine, persisted on its `Calendars`
 * row in `cal_sync1`.
 */
class CalendarSyncTokens(
    private val provider: ContentProviderClient,
    account: Account,
    private val calendarId: Long
) : SyncTokenStore {
    private val uri = ContentUris.withAppendedId(
        CalendarUris(account).of(CalendarContract.Calendars.CONTENT_URI), calendarId)

    /**
     * Returns null when the query yields no cursor, when the row is missing, or when the column
     * itself is null.
     */
    override fun get(): String? =
        provider.query(uri, arrayOf(CalendarContract.Calendars.CAL_SYNC1), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }

    override fun set(token: String?) {
        provider.update(uri, ContentValues().apply {
            // A null token is written as SQL NULL, which clears the stored token instead of
            // leaving the old one; the update's row count is ignored.
            if (token == null) putNull(CalendarContract.Calendars.CAL_SYNC1)
            else put(CalendarContract.Calendars.CAL_SYNC1, token)
        }, null, null)
    }
}
