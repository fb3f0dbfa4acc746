/*
 * Mirrors one remote collection into the Contacts provider for the engine. Each raw contact keeps
 * the server name in SOURCE_ID, the etag in SYNC1, the uid in SYNC2 and the collection id in
 * SYNC3. Reads go through rows(), which narrows every query to the account and collection, and
 * full() builds an item from its data rows plus the base body kept in bases. Server writes apply
 * the raw row and its data rows in one batch, then store the body in bases under the same name.
 */
package com.jalnevia.strata.account

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.net.Uri
import android.provider.ContactsContract

import com.jalnevia.strata.account.pim.DataRow
import com.jalnevia.strata.account.pim.LocalContactRows
import com.jalnevia.strata.account.pim.LocalItem
import com.jalnevia.strata.account.pim.PimBaseStore
import com.jalnevia.strata.account.pim.PimContact
import com.jalnevia.strata.account.pim.PimLocalStore
import com.jalnevia.strata.account.pim.VcardCodec

import java.io.IOException

/**
 * The phone's Contacts provider side of the engine's seam, scoped to one
 * collection: every statement filters on both the account and the
 * `sync3` collection id.
 */
class ContactsLocalStore(
    private val provider: ContentProviderClient,
    private val account: Account,
    private val collectionId: String,
    /** Whether this collection also owns the account's raw contacts whose
     *  sync3 was never stamped. */
    private val isDefault: Boolean,
    private val bases: PimBaseStore
) : PimLocalStore<PimContact> {

    /**
     * Cursor indexes in rows() depend on this order: 0 id, 1 name, 2 etag, 3 uid, 5 dirty, 6
     * deleted; SYNC3 at index 4 is fetched but not read.
     */
    private val projection = arrayOf(
        ContactsContract.RawContacts._ID,
        ContactsContract.RawContacts.SOURCE_ID,
        ContactsContract.RawContacts.SYNC1,
        ContactsContract.RawContacts.SYNC2,
        ContactsContract.RawContacts.SYNC3,
        ContactsContract.RawContacts.DIRTY,
        ContactsContract.RawContacts.DELETED
    )

    /**
     * Marks requests as coming from the sync adapter, so the provider leaves DIRTY alone on these
     * writes and removes rows outright on delete instead of flagging them DELETED.
     */
    private fun syncUri(uri: Uri): Uri = uri.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
        .build()

    private val rawUri: Uri get() = syncUri(ContactsContract.RawContacts.CONTENT_URI)
    private val dataUri: Uri get() = syncUri(ContactsContract.Data.CONTENT_URI)

    /**
     * Both forms hold exactly one placeholder, which rows() fills with collectionId; the default
     * collection also claims rows whose sync3 is NULL.
     */
    private fun collectionClause(): String =
        if (isDefault) "(${ContactsContract.RawContacts.SYNC3} = ? OR " +
            "${ContactsContract.RawContacts.SYNC3} IS NULL)"
        else "${ContactsContract.RawContacts.SYNC3} = ?"

    /**
     * name holds SOURCE_ID, etag SYNC1 and uid SYNC2; name is null for rows written by
     * insertNewLocal, which sets no SOURCE_ID.
     */
    private data class RawRow(
        val id: Long,
        val name: String?,
        val etag: String?,
        val uid: String?,
        val dirty: Boolean,
        val deleted: Boolean
    )

    /**
     * Placeholders and args line up in order: account name, account type, collection id, then
     * extraArgs. For findByName("a.vcf") the args are [name, type, collectionId, "a.vcf"]; an
     * empty extra adds no clause.
     */
    private fun rows(extra: String, extraArgs: Array<String>): List<RawRow> {
        val selection = "${ContactsContract.RawContacts.ACCOUNT_NAME} = ? AND " +
            "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ? AND " +
            collectionClause() + if (extra.isEmpty()) "" else " AND $extra"
        val args = arrayOf(account.name, account.type, collectionId) + extraArgs
        val out = mutableListOf<RawRow>()
        provider.query(rawUri, projection, selection, args, null)?.use { c ->
            while (c.moveToNext()) {
                out += RawRow(
                    id = c.getLong(0),
                    name = c.getString(1),
                    etag = c.getString(2),
                    uid = c.getString(3),
                    dirty = c.getInt(5) != 0,
                    deleted = c.getInt(6) != 0
                )
            }
        }
        return out
    }

    /**
     * Returns every Data row of the raw contact, whatever its MIME type, with values keyed "data1"
     * to "data10", the same names as the DATA1 to DATA10 column constants.
     */
    private fun dataRows(rawId: Long): List<DataRow> {
        val cols = arrayOf(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3, ContactsContract.Data.DATA4,
            ContactsContract.Data.DATA5, ContactsContract.Data.DATA6,
            ContactsContract.Data.DATA7, ContactsContract.Data.DATA8,
            ContactsContract.Data.DATA9, ContactsContract.Data.DATA10
        )
        val out = mutableListOf<DataRow>()
        provider.query(
            dataUri, cols, "${ContactsContract.Data.RAW_CONTACT_ID} = ?",
            arrayOf(rawId.toString()), null
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a MIME type can't be classified and are skipped.
                val mime = c.getString(0) ?: continue
                val values = HashMap<String, String?>()
                for (i in 1..10) values["data$i"] = c.getString(i)
                out += DataRow(mime, values)
            }
        }
        return out
    }

    /**
     * Looks up the stored base body by server name and parses it, then rebuilds the contact from
     * the data rows against that base; a row with no name gets no base. A null SYNC2 falls back to
     * the base's uid, then to an empty string, and deleted rows are built from no rows at all.
     */
    private fun full(row: RawRow): LocalItem<PimContact> {
        val base = row.name?.let { bases.get(account.name, collectionId, it) }
        val baseContact = base?.let(VcardCodec::parse)
        val contact = LocalContactRows.fromRows(
            uid = row.uid ?: baseContact?.uid.orEmpty(),
            rows = if (row.deleted) emptyList() else dataRows(row.id),
            base = baseContact
        )
        return LocalItem(
            localId = row.id, name = row.name, etag = row.etag,
            item = contact, baseBody = base,
            dirty = row.dirty, deleted = row.deleted
        )
    }

    /**
     * Fills in only ids, flags and uid, skipping the per-row data query and base lookup that
     * full() runs, so listing all synced rows costs a single query.
     */
    private fun light(row: RawRow): LocalItem<PimContact> = LocalItem(
        localId = row.id, name = row.name, etag = row.etag,
        item = PimContact(row.uid.orEmpty(), ""), baseBody = null,
        dirty = row.dirty, deleted = row.deleted
    )

    /**
     * Returns edited and deletion-flagged rows alike, each fully loaded through full().
     */
    override fun dirtyItems(): List<LocalItem<PimContact>> =
        rows("(${ContactsContract.RawContacts.DIRTY} = 1 OR " +
            "${ContactsContract.RawContacts.DELETED} = 1)", emptyArray()).map(::full)

    /**
     * If several rows share the name, the first one the cursor returns is used.
     */
    override fun findByName(name: String): LocalItem<PimContact>? =
        rows("${ContactsContract.RawContacts.SOURCE_ID} = ?", arrayOf(name))
            .firstOrNull()?.let(::full)

    /**
     * The !! holds because the selection excludes a null SOURCE_ID; if two rows share a name,
     * associate keeps the later one.
     */
    override fun syncedItems(): Map<String, LocalItem<PimContact>> =
        rows("${ContactsContract.RawContacts.SOURCE_ID} IS NOT NULL", emptyArray())
            .associate { it.name!! to light(it) }

    /**
     * DIRTY is written as 0 because the row now matches the server. The base body is stored only
     * after applyBatch returns, so an exception there leaves bases unchanged.
     */
    override fun insertFromServer(
        name: String,
        etag: String,
        body: String,
        item: PimContact
    ) {
        val ops = arrayListOf<ContentProviderOperation>()
        ops += ContentProviderOperation.newInsert(rawUri)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
            .withValue(ContactsContract.RawContacts.SOURCE_ID, name)
            .withValue(ContactsContract.RawContacts.SYNC1, etag)
            .withValue(ContactsContract.RawContacts.SYNC2, item.uid)
            .withValue(ContactsContract.RawContacts.SYNC3, collectionId)
            .withValue(ContactsContract.RawContacts.DIRTY, 0)
            .build()
        // The back reference fills RAW_CONTACT_ID with the id produced by operation 0, the raw
        // insert above, so that insert must stay first in the list.
        LocalContactRows.toRows(item).forEach { row ->
            val op = ContentProviderOperation.newInsert(dataUri)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, row.mimeType)
            row.values.forEach { (column, value) -> op.withValue(column, value) }
            ops += op.build()
        }
        provider.applyBatch(ops)
        bases.put(account.name, collectionId, name, body)
    }

    /**
     * Rewrites the raw row's server fields and clears DIRTY, then swaps its data rows, all in one
     * batch before the base is stored.
     */
    override fun updateFromServer(
        localId: Long,
        name: String,
        etag: String,
        body: String,
        item: PimContact
    ) {
        val ops = arrayListOf<ContentProviderOperation>()
        ops += ContentProviderOperation.newUpdate(
            ContentUris.withAppendedId(rawUri, localId)
        )
            .withValue(ContactsContract.RawContacts.SOURCE_ID, name)
            .withValue(ContactsContract.RawContacts.SYNC1, etag)
            .withValue(ContactsContract.RawContacts.SYNC2, item.uid)
            .withValue(ContactsContract.RawContacts.SYNC3, collectionId)
            .withValue(ContactsContract.RawContacts.DIRTY, 0)
            .build()
        // Replace the mapped rows wholesale, then insert the fresh rows.
        val mapped = LocalContactRows.MAPPED.toList()
        // With three mapped MIME types the selection reads RAW_CONTACT_ID = ? AND MIMETYPE IN
        // (?,?,?), with args [localId, m1, m2, m3]; rows of other MIME types stay in place.
        ops += ContentProviderOperation.newDelete(dataUri)
            .withSelection(
                "${ContactsContract.Data.RAW_CONTACT_ID} = ? AND " +
                    "${ContactsContract.Data.MIMETYPE} IN (" +
                    mapped.joinToString(",") { "?" } + ")",
                arrayOf(localId.toString()) + mapped
            ).build()
        // The raw contact already exists, so its id is given directly instead of by back
        // reference; the delete above comes earlier in the batch, so it doesn't remove these
        // inserts.
        LocalContactRows.toRows(item).forEach { row ->
            val op = ContentProviderOperation.newInsert(dataUri)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, localId)
                .withValue(ContactsContract.Data.MIMETYPE, row.mimeType)
            row.values.forEach { (column, value) -> op.withValue(column, value) }
            ops += op.build()
        }
        provider.applyBatch(ops)
        bases.put(account.name, collectionId, name, body)
    }

    /**
     * The lookup goes through rows(), so a row outside this collection yields no name and keeps
     * its base, while the delete by id below still runs.
     */
    override fun deleteLocal(localId: Long) {
        // Grab the name first — the base row keys on it.
        val name = rows("${ContactsContract.RawContacts._ID} = ?",
            arrayOf(localId.toString())).firstOrNull()?.name
        provider.delete(ContentUris.withAppendedId(rawUri, localId), null, null)
        if (name != null) bases.delete(account.name, collectionId, name)
    }

    /**
     * Stores a contact with no server name yet: SOURCE_ID stays null and DIRTY is 1, so the row
     * appears in dirtyItems() but not in syncedItems(). Returns the new raw contact id.
     */
    override fun insertNewLocal(item: PimContact): Long {
        val ops = arrayListOf<ContentProviderOperation>()
        ops += ContentProviderOperation.newInsert(rawUri)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
            .withValue(ContactsContract.RawContacts.SYNC2, item.uid)
            .withValue(ContactsContract.RawContacts.SYNC3, collectionId)
            .withValue(ContactsContract.RawContacts.DIRTY, 1)
            .build()
        LocalContactRows.toRows(item).forEach { row ->
            val op = ContentProviderOperation.newInsert(dataUri)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, row.mimeType)
            row.values.forEach { (column, value) -> op.withValue(column, value) }
            ops += op.build()
        }
        val results = provider.applyBatch(ops)
        // The first result belongs to the raw insert; if it has no URI, the failure surfaces as an
        // IOException.
        val uri = results.firstOrNull()?.uri
            ?: throw IOException("The contacts provider refused the conflict copy")
        return ContentUris.parseId(uri)
    }

    /** Drop this collection's rows and their stored bases. */
    fun deleteCollectionRows() {
        // Matches sync3 exactly, so for the default collection the unstamped rows that
        // collectionClause() also claims are kept.
        provider.delete(
            rawUri,
            "${ContactsContract.RawContacts.ACCOUNT_NAME} = ? AND " +
                "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ? AND " +
                "${ContactsContract.RawContacts.SYNC3} = ?",
            arrayOf(account.name, account.type, collectionId)
        )
        bases.clear(account.name, collectionId)
    }

    companion object {
        /** The collection ids the phone currently mirrors. Named ids only —
         *  rows without a sync3 stamp aren't counted. */
        fun collectionsOnPhone(
            provider: ContentProviderClient,
            account: Account
        ): Set<String> {
            // The URI carries only CALLER_IS_SYNCADAPTER, so the selection alone narrows to the
            // account; the set keeps each id once, however many rows carry it.
            val out = HashSet<String>()
            provider.query(
                ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                        "true").build(),
                arrayOf(ContactsContract.RawContacts.SYNC3),
                "${ContactsContract.RawContacts.ACCOUNT_NAME} = ? AND " +
                    "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ? AND " +
                    "${ContactsContract.RawContacts.SYNC3} IS NOT NULL",
                arrayOf(account.name, account.type), null
            )?.use { c -> while (c.moveToNext()) c.getString(0)?.let(out::add) }
            return out
        }
    }
}
