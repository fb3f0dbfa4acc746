/*
 * Copies phone-local contacts, and the events of one fixed-name local calendar, into a given
 * account through the Android contacts and calendar providers. run copies contacts first, then
 * events; each side reads the local source and the account's own data and hands both to
 * MigrationPlanner. Each contact the plan names becomes a new raw contact with a fresh uid, while
 * events are inserted 100 per batch into the account's lowest-id calendar. The copied source raw
 * ids come back in MigrationResult, and deleteOriginals removes originals only when given such
 * ids.
 */
package com.jalnevia.strata.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.Context
import android.provider.CalendarContract
import android.provider.ContactsContract
import com.jalnevia.strata.account.pim.LocalContactRows
import com.jalnevia.strata.account.pim.LocalEventRows
import com.jalnevia.strata.account.pim.MigrationPlanner
import com.jalnevia.strata.account.pim.PimContact
import com.jalnevia.strata.account.pim.PimEvent
import com.jalnevia.strata.account.pim.SourceContact
import com.jalnevia.strata.account.pim.DataRow
import java.util.UUID

class ContactsMigration(
    private val context: Context,
    private val account: Account,
) {
    private val resolver get() = context.contentResolver
    /**
     * Filled on the first isPhoneAccount call and kept for this object's life, so an authenticator
     * registered later is not seen by it.
     */
    private val syncedTypes: Set<String> by lazy {
        AccountManager.get(context).authenticatorTypes.map { it.type }.toSet()
    }

    fun run(): MigrationResult {
        // Copies phone-only contacts and the restored calendar's events into
        // the account; nothing is deleted here.
        val contacts = copyContacts()
        val events = copyRestoredEvents()
        // contacts.first is passed twice: its size is the copied count, and the list holds the
        // source raw ids a caller can later give to deleteOriginals.
        return MigrationResult(
            contacts.first.size, contacts.second,
            events.first, events.second,
            contacts.first,
        )
    }

    /**
     * A raw contact with no account type counts as phone-local, as does one whose type has no
     * registered authenticator.
     */
    private fun isPhoneAccount(type: String?): Boolean =
        type == null || type !in syncedTypes

    // ---- Contacts ----------------------------------------------------------

    private data class RawContact(
        val rawId: Long,
        val accountType: String?,
    )

    /**
     * Runs two queries: raw contacts matching the selection, then every data row of a mapped
     * mimetype, matched to those raw contacts in memory. Raw contacts with no mapped rows are
     * dropped from the result.
     */
    private fun readContacts(selection: String?, args: Array<String>?): List<SourceContact> {
        val raws = mutableListOf<RawContact>()
        resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE),
            selection, args, null,
        )?.use { c ->
            while (c.moveToNext()) raws += RawContact(c.getLong(0), c.getString(1))
        }
        /**
         * Skips the data query when no raw contact matched.
         */
        if (raws.isEmpty()) return emptyList()

        val dataByContact = HashMap<Long, MutableList<DataRow>>()
        val cols = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
            ContactsContract.Data.DATA4, ContactsContract.Data.DATA5, ContactsContract.Data.DATA6,
            ContactsContract.Data.DATA7, ContactsContract.Data.DATA8, ContactsContract.Data.DATA9,
            ContactsContract.Data.DATA10,
        )
        /**
         * The data query is not limited by raw id, so this set filters its rows.
         */
        val rawIds = raws.map { it.rawId }.toSet()
        /**
         * One placeholder per mapped mimetype: three mimetypes give "mimetype IN (?,?,?)".
         */
        resolver.query(
            ContactsContract.Data.CONTENT_URI, cols,
            "${ContactsContract.Data.MIMETYPE} IN (${LocalContactRows.MAPPED.joinToString(",") { "?" }})",
            LocalContactRows.MAPPED.toTypedArray(), null,
        )?.use { c ->
            while (c.moveToNext()) {
                val rawId = c.getLong(0)
                if (rawId !in rawIds) continue
                val mime = c.getString(1)
                val row = buildMap<String, String?> {
                    // Cursor columns 2 to 11 are DATA1 to DATA10, keyed data1 to data10; i = 2
                    // gives "data1".
                    for (i in 2..11) put("data${i - 1}", c.getString(i))
                }
                // A row whose mimetype is null goes to continue and is not added.
                dataByContact.getOrPut(rawId) { mutableListOf() }
                    .add(DataRow(mime ?: continue, row))
            }
        }
        return raws.mapNotNull { raw ->
            val rows = dataByContact[raw.rawId] ?: return@mapNotNull null
            // The uid is left as an empty string here; copyContacts sets a real one only on the
            // contacts it copies.
            SourceContact(raw.rawId, raw.accountType, LocalContactRows.fromRows("", rows))
        }
    }

    /**
     * Returns the raw ids of the copied source contacts and the planner's skipped count.
     */
    private fun copyContacts(): Pair<List<Long>, Int> {
        // Only phone-local raw contacts are sources; synced accounts and this
        // account itself are left out.
        val local = readContacts("${ContactsContract.RawContacts.DELETED} = 0", emptyArray())
            .filter { isPhoneAccount(it.accountType) && it.accountType != account.type }

        // The account's own raw contacts are read only to give the planner what the account
        // already holds.
        val existing = readContacts(
            "${ContactsContract.RawContacts.DELETED} = 0 AND " +
                "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ? AND " +
                "${ContactsContract.RawContacts.ACCOUNT_NAME} = ?",
            arrayOf(account.type, account.name),
        )
        val existingFlat = LocalContactRows.existing(existing.map { it.contact })
        val plan = MigrationPlanner.contacts(local, existingFlat)

        val copied = mutableListOf<Long>()
        for (copy in plan.copies) {
            // Each copy gets a new random uid, so copying the same contact in a later run gives a
            // different uid.
            val stamped = copy.contact.copy(uid = UUID.randomUUID().toString())
            insertIntoAccount(stamped)
            // The source raw id is recorded, not the id of the new raw contact.
            copied += copy.rawContactId
        }
        return copied to plan.skipped
    }

    /**
     * One batch per contact: the raw contact insert is operation 0 and every data row refers back
     * to the id it yields. A failing applyBatch throws and is not caught here, so it ends run.
     */
    private fun insertIntoAccount(contact: PimContact) {
        val ops = ArrayList<ContentProviderOperation>()
        ops += ContentProviderOperation
            .newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
            .withValue(ContactsContract.RawContacts.SYNC2, contact.uid)
            .build()
        for (row in LocalContactRows.toRows(contact)) {
            val op = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, row.mimeType)
            row.values.forEach { (col, v) -> op.withValue(col, v) }
            ops += op.build()
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops)
    }

    // ---- Events (only the restore calendar, never the whole phone history) -

    private fun copyRestoredEvents(): Pair<Int, Int> {
        // The source is the local calendar with this fixed name; if it is missing, no events are
        // read or copied.
        val restoredCalId = calendarId(
            "${CalendarContract.Calendars.ACCOUNT_TYPE} = ? AND ${CalendarContract.Calendars.NAME} = ?",
            arrayOf(CalendarContract.ACCOUNT_TYPE_LOCAL, "Restored (Strata)"),
        ) ?: return 0 to 0
        // calendarId sorts by ascending _ID, so an account with several calendars gets the
        // lowest-id one.
        val targetCalId = calendarId(
            "${CalendarContract.Calendars.ACCOUNT_TYPE} = ? AND ${CalendarContract.Calendars.ACCOUNT_NAME} = ?",
            arrayOf(account.type, account.name),
        ) ?: return 0 to 0

        val source = readEvents(restoredCalId)
        val target = readEvents(targetCalId)
        // Only the target's uids go to the planner.
        val plan = MigrationPlanner.events(source, target.map { it.uid }.toSet())

        var copied = 0
        // Batches of 100: 250 events give batches of 100, 100 and 50.
        plan.copies.chunked(100).forEach { chunk ->
            val ops = chunk.map { event ->
                val op = ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI)
                LocalEventRows.toValues(event, targetCalId).forEach { (col, v) -> op.withValue(col, v) }
                // sync_data2 carries the event uid; readEvents prefers it when
                // reading events back.
                op.withValue(CalendarContract.Events.SYNC_DATA2, event.uid)
                op.build()
            }
            // Counts results that carry an inserted row uri, unlike contacts, where every loop
            // pass is counted.
            copied += resolver.applyBatch(CalendarContract.AUTHORITY, ArrayList(ops))
                .count { it.uri != null }
        }
        return copied to plan.skipped
    }

    /**
     * Returns the first matching calendar id, or null when no row matches or the query returns no
     * cursor.
     */
    private fun calendarId(selection: String, args: Array<String>): Long? =
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            selection, args, "${CalendarContract.Calendars._ID} ASC",
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }

    /**
     * Column order matters: index 0 is UID_2445, 12 is SYNC_DATA2 and 13 is _ID, all read by
     * position below.
     */
    private fun readEvents(calendarId: Long): List<PimEvent> {
        val cols = arrayOf(
            CalendarContract.Events.UID_2445, CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND, CalendarContract.Events.DURATION,
            CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.RRULE,
            CalendarContract.Events.RDATE, CalendarContract.Events.EXDATE,
            CalendarContract.Events.SYNC_DATA2, CalendarContract.Events._ID,
        )
        val out = mutableListOf<PimEvent>()
        resolver.query(
            CalendarContract.Events.CONTENT_URI, cols,
            "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.DELETED} = 0",
            arrayOf(calendarId.toString()), null,
        )?.use { c ->
            while (c.moveToNext()) {
                // The uid comes from sync_data2 first, then UID_2445. If both are null, a uid
                // derived from the calendar and event ids is used, so it stays the same across runs.
                val uid = c.getString(12) ?: c.getString(0)
                    ?: UUID.nameUUIDFromBytes("$calendarId/${c.getLong(13)}".toByteArray()).toString()
                // The uid goes to fromValues apart from the column map.
                out += LocalEventRows.fromValues(
                    uid,
                    mapOf(
                        CalendarContract.Events.DTSTART to c.getLong(1).takeIf { !c.isNull(1) },
                        CalendarContract.Events.DTEND to c.getLong(2).takeIf { !c.isNull(2) },
                        CalendarContract.Events.DURATION to c.getString(3),
                        CalendarContract.Events.ALL_DAY to c.getInt(4),
                        CalendarContract.Events.EVENT_TIMEZONE to c.getString(5),
                        CalendarContract.Events.TITLE to c.getString(6),
                        CalendarContract.Events.DESCRIPTION to c.getString(7),
                        CalendarContract.Events.EVENT_LOCATION to c.getString(8),
                        CalendarContract.Events.RRULE to c.getString(9),
                        CalendarContract.Events.RDATE to c.getString(10),
                        CalendarContract.Events.EXDATE to c.getString(11),
                    ),
                )
            }
        }
        return out
    }

    // ---- Deleting originals (separate from run, explicit) ------------------

    /**
     * Deletes exactly the raw contacts in [rawContactIds], each by its own id,
     * skipping any that belong to this account's type. Returns the number of
     * rows deleted.
     */
    fun deleteOriginals(rawContactIds: List<Long>): Int =
        rawContactIds.chunked(200).sumOf { chunk ->
            val ops = chunk.map {
                // IS NOT keeps rows of this account's type from being deleted, and unlike != it
                // still matches raw contacts whose account type is null.
                ContentProviderOperation
                    .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(
                        "${ContactsContract.RawContacts._ID} = ? AND " +
                            "${ContactsContract.RawContacts.ACCOUNT_TYPE} IS NOT ?",
                        arrayOf(it.toString(), account.type),
                    )
                    .build()
            }
            // Batches hold at most 200 deletes; a result without a count adds 0.
            resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(ops))
                .sumOf { r -> r.count ?: 0 }
        }
}
