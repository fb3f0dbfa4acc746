package com.jalnevia.strata.account

import android.accounts.Account
import android.net.Uri
import android.provider.CalendarContract

/**
 * Calendar provider URIs as the account's sync adapter uses them: marked as the sync adapter and
 * naming the account, so writes leave DIRTY alone and deletes remove rows outright.
 */
class CalendarUris(private val account: Account) {

    fun of(uri: Uri): Uri = uri.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
        .build()
}
