/*
 * Connects one remote collection's events to the Android calendar provider's Events table for a
 * single local calendar, serving as the local side of a sync. Every read goes through rows, which
 * selects only series rows of this calendar and copies their column values into a map. full then
 * rebuilds an event from that map, merged with the last server body kept in the base store. Server
 * writes insert or update rows with DIRTY set to 0 and store the server body as the new base,
 * while deleteLocal removes both the row and its base. The server name, etag and uid are kept in
 * _SYNC_ID, SYNC_DATA1 and SYNC_DATA2.
 */
package com.jalnevia.strata.account

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract.Events
import com.jalnevia.strata.account.pim.IcsCodec
import com.jalnevia.strata.account.pim.LocalEventRows
import com.jalnevia.strata.account.pim.LocalItem
import com.jalnevia.strata.account.pim.PimBaseStore
import com.jalnevia.strata.account.pim.PimEvent
import com.jalnevia.strata.account.pim.PimLocalStore
import java.io.IOException

internal class CalendarLocalStore(
    private val provider: ContentProviderClient,
    private val account: Account,
    private val calendarId: Long,
    private val collectionId: String,
    private val bases: PimBaseStore,
) : PimLocalStore<PimEvent> {
    private val uris = CalendarUris(account)
    /**
     * rows reads the cursor by position, so this order must match indices 0 to 17 used there;
     * inserting a column shifts every later index.
     */
    private val columns = arrayOf(
        Events._ID,
        Events._SYNC_ID,
        Events.SYNC_DATA1,
        Events.SYNC_DATA2,
        Events.DIRTY,
        Events.DELETED,
        Events.DTSTART,
        Events.DTEND,
        Events.DURATION,
        Events.ALL_DAY,
        Events.EVENT_TIMEZONE,
        Events.TITLE,
        Events.DESCRIPTION,
        Events.EVENT_LOCATION,
        Events.RRULE,
        Events.RDATE,
        Events.EXDATE,
        Events.UID_2445,
    )

    private fun rows(extra: String, extraArgs: Array<String>): List<Row> {
        // With extra "_sync_id = ?", the selection becomes the base clause plus " AND _sync_id =
        // ?" and the arguments become calendarId followed by extraArgs, so extra's placeholders
        // must come after the calendar id.
        val selection = EVENTS_SELECTION + if (extra.isEmpty()) "" else " AND $extra"
        val values = ArrayList<Row>()
        val cursor = provider.query(
            uris.of(Events.CONTENT_URI),
            columns,
            selection,
            arrayOf(calendarId.toString()) + extraArgs,
            null,
        )
        // A null cursor yields an empty list.
        cursor?.use {
            while (it.moveToNext()) {
                val eventValues = HashMap<String, Any?>().apply {
                    // dtstart and dtend stay null rather than 0 when the column is empty, so later
                    // code can tell a missing time from the epoch.
                    put("dtstart", if (it.isNull(6)) null else it.getLong(6))
                    put("dtend", if (it.isNull(7)) null else it.getLong(7))
                    put("duration", it.getString(8))
                    put("allDay", it.getInt(9))
                    put("eventTimezone", it.getString(10))
                    put("title", it.getString(11))
                    put("description", it.getString(12))
                    put("eventLocation", it.getString(13))
                    put("rrule", it.getString(14))
                    put("rdate", it.getString(15))
                    put("exdate", it.getString(16))
                }
                values += Row(
                    id = it.getLong(0),
                    name = it.getString(1),
                    etag = it.getString(2),
                    uid = it.getString(3) ?: it.getString(17),
                    dirty = it.getInt(4) != 0,
                    deleted = it.getInt(5) != 0,
                    values = eventValues,
                )
            }
        }
        return values
    }

    private fun full(row: Row): LocalItem<PimEvent> {
        // Only rows with a server name have a base body; rows not yet uploaded are built with no
        // base item.
        val base = row.name?.let { bases.get(account.name, collectionId, it) }
        val baseItem = base?.let(IcsCodec::parse)
        // The uid is taken from the row first, then from the base item, and is the empty string if
        // neither has one.
        val event = LocalEventRows.fromValues(row.uid ?: baseItem?.uid ?: "", row.values, baseItem)
        return LocalItem(row.id, row.name, row.etag, event, base, row.dirty, row.deleted)
    }

    /**
     * This includes rows marked deleted that never reached the server, whose name is null.
     */
    override fun dirtyItems(): List<LocalItem<PimEvent>> =
        rows("(${Events.DIRTY} = 1 OR ${Events.DELETED} = 1)", emptyArray()).map(::full)

    override fun findByName(name: String): LocalItem<PimEvent>? =
        rows("${Events._SYNC_ID} = ?", arrayOf(name)).firstOrNull()?.let(::full)

    /**
     * Builds light items without reading bases: each event holds only its uid, with startMs 0 and
     * baseBody null. row.name is non-null because of the IS NOT NULL selection, and on duplicate
     * names associate keeps the last row.
     */
    override fun syncedItems(): Map<String, LocalItem<PimEvent>> =
        rows("${Events._SYNC_ID} IS NOT NULL", emptyArray()).associate { row ->
            row.name!! to LocalItem(
                localId = row.id,
                name = row.name,
                etag = row.etag,
                item = PimEvent(row.uid.orEmpty(), startMs = 0L),
                baseBody = null,
                dirty = row.dirty,
                deleted = row.deleted,
            )
        }

    private fun values(name: String?, etag: String?, item: PimEvent, dirty: Int): ContentValues {
        val values = ContentValues()
        // Long and Int values keep their types, and every other non-null value is stored as its
        // string form.
        LocalEventRows.toValues(item, calendarId).forEach { (key, value) ->
            when (value) {
                null -> values.putNull(key)
                is Long -> values.put(key, value)
                is Int -> values.put(key, value)
                else -> values.put(key, value.toString())
            }
        }
        // Columns that toValues left out are set to null explicitly, so an update clears an old
        // DTEND, DURATION or RRULE instead of leaving it on the row.
        if (!values.containsKey(Events.DTEND)) values.putNull(Events.DTEND)
        if (!values.containsKey(Events.DURATION)) values.putNull(Events.DURATION)
        listOf(
            Events.TITLE,
            Events.DESCRIPTION,
            Events.EVENT_LOCATION,
            Events.RRULE,
            Events.RDATE,
            Events.EXDATE,
        ).forEach { if (!values.containsKey(it)) values.putNull(it) }
        // insertNewLocal passes null here, so its row has no _SYNC_ID and is later picked up as a
        // new local item.
        name?.let { values.put(Events._SYNC_ID, it) }
        etag?.let { values.put(Events.SYNC_DATA1, it) }
        values.put(Events.SYNC_DATA2, item.uid)
        // Server writes pass 0, while insertNewLocal passes 1 so that the next dirtyItems call
        // returns the copy.
        values.put(Events.DIRTY, dirty)
        return values
    }

    override fun insertFromServer(name: String, etag: String, body: String, item: PimEvent) {
        // The base is stored only after a successful insert; a null result throws before bases is
        // touched.
        if (provider.insert(uris.of(Events.CONTENT_URI), values(name, etag, item, 0)) == null) {
            throw IOException("The calendar provider refused $name")
        }
        bases.put(account.name, collectionId, name, body)
    }

    override fun updateFromServer(localId: Long, name: String, etag: String, body: String, item: PimEvent) {
        // DELETED is reset to 0, so a server update brings back a row that was marked deleted
        // locally. The count of updated rows is not checked.
        provider.update(
            ContentUris.withAppendedId(uris.of(Events.CONTENT_URI), localId),
            values(name, etag, item, 0).apply { put(Events.DELETED, 0) },
            null,
            null,
        )
        bases.put(account.name, collectionId, name, body)
    }

    override fun deleteLocal(localId: Long) {
        // The name is read before the delete because the row cannot be queried afterwards; it is
        // then used to drop the stored base.
        val name = rows("${Events._ID} = ?", arrayOf(localId.toString())).firstOrNull()?.name
        provider.delete(ContentUris.withAppendedId(uris.of(Events.CONTENT_URI), localId), null, null)
        if (name != null) bases.delete(account.name, collectionId, name)
    }

    override fun insertNewLocal(item: PimEvent): Long {
        val uri = provider.insert(uris.of(Events.CONTENT_URI), values(null, null, item, 1))
            ?: throw IOException("The calendar provider refused the conflict copy")
        return ContentUris.parseId(uri)
    }

    private data class Row(
        val id: Long,
        val name: String?,
        val etag: String?,
        val uid: String?,
        val dirty: Boolean,
        val deleted: Boolean,
        val values: Map<String, Any?>,
    )

    private companion object {
        /** Series rows of this calendar only; exception rows point at their series through original_id. */
        private const val EVENTS_SELECTION = "${Events.CALENDAR_ID} = ? AND ${Events.ORIGINAL_ID} IS NULL"
    }
}
