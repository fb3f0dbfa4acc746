/*
 * Keeps the calendar provider's calendars for one account in step with the server's collections,
 * matching them through the sync-id column that holds each collection's id. list reads the
 * account's calendars; ensure and removeMissing each start from a fresh list, so every call
 * queries the provider again. ensure refreshes a matching calendar's name and colour or inserts a
 * new visible, syncing calendar, returning its provider id. removeMissing deletes calendars whose
 * collection left the server and clears them in PimBaseStore.
 */
package com.jalnevia.strata.account

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract.Calendars

import com.jalnevia.strata.account.pim.LocalEventRows
import com.jalnevia.strata.account.pim.PimBaseStore
import com.jalnevia.strata.account.pim.PimCollection

import java.io.IOException
import java.util.TimeZone

/**
 * The calendars on the Strata account.
 *
 * The calendar provider has its own integer ids; the sync-id column holds the server identity of
 * the collection.
 */
class StrataCalendars(
    private val provider: ContentProviderClient,
    private val account: Account,
) {

    private val uris = CalendarUris(account)

    /**
     * collectionId is null for this account's calendars whose sync-id column is empty.
     */
    data class Local(val id: Long, val collectionId: String?)

    fun list(): List<Local> {
        val calendars = mutableListOf<Local>()
        // Only rows owned by this account's name and type are read, and the projection order fixes
        // column indexes 0 and 1 below.
        provider.query(
            uris.of(Calendars.CONTENT_URI),
            arrayOf(Calendars._ID, Calendars._SYNC_ID),
            "${Calendars.ACCOUNT_NAME} = ? AND ${Calendars.ACCOUNT_TYPE} = ?",
            arrayOf(account.name, account.type),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) calendars += Local(cursor.getLong(0), cursor.getString(1))
        }
        return calendars
    }

    /** Create the calendar in the provider, or refresh it if it exists. */
    fun ensure(collection: PimCollection): Long {
        // When LocalEventRows.color yields null, DEFAULT_COLOR is used instead.
        val color = LocalEventRows.color(collection.color) ?: DEFAULT_COLOR
        val values = ContentValues().apply {
            put(Calendars.NAME, collection.displayName)
            put(Calendars.CALENDAR_DISPLAY_NAME, collection.displayName)
            put(Calendars.CALENDAR_COLOR, color)
        }

        // Matching is by collection id only, so a renamed collection updates its calendar rather
        // than creating a second one.
        val existing = list().firstOrNull { it.collectionId == collection.collectionId }
        if (existing != null) {
            // Refresh the name and colour of the existing calendar.
            provider.update(
                ContentUris.withAppendedId(uris.of(Calendars.CONTENT_URI), existing.id),
                values, null, null,
            )
            return existing.id
        }

        // Owner, sync id, access level, time zone and visibility are written only on insert; later
        // updates leave them as created.
        values.apply {
            put(Calendars.ACCOUNT_NAME, account.name)
            put(Calendars.ACCOUNT_TYPE, account.type)
            put(Calendars._SYNC_ID, collection.collectionId)
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            put(Calendars.OWNER_ACCOUNT, account.name)
            put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
            put(Calendars.VISIBLE, 1)
            put(Calendars.SYNC_EVENTS, 1)
        }

        val inserted = provider.insert(uris.of(Calendars.CONTENT_URI), values)
            ?: throw IOException("The calendar provider refused ${collection.displayName}")
        return ContentUris.parseId(inserted)
    }

    /** Delete the calendars whose collection is not among [serverIds], and clear them in [bases]. */
    fun removeMissing(serverIds: Set<String>, bases: PimBaseStore) {
        for (calendar in list()) {
            // Calendars with no sync id are never deleted here, even though no server collection
            // matches them.
            val collectionId = calendar.collectionId ?: continue
            if (collectionId in serverIds) continue
            provider.delete(
                ContentUris.withAppendedId(uris.of(Calendars.CONTENT_URI), calendar.id),
                null, null,
            )
            bases.clear(account.name, collectionId)
        }
    }

    companion object {
        const val DEFAULT_COLOR = 0xFF1E88E5.toInt()
    }
}
