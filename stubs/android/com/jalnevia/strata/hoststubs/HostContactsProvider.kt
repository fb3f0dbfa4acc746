/*
 * Answers every URI from SQLite tables and views without aggregation, so a contact's _id is its
 * raw contact's _id and its lookup key is that id behind an r, whereas on a phone contact ids
 * belong to aggregates and can differ from raw contact ids.
 */
package com.jalnevia.strata.hoststubs

import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for Android's contacts provider (ContactsContract, authority `com.android.contacts`),
 * which Robolectric lacks.
 *
 * Serves `raw_contacts[/<id>]` (account, SOURCE_ID, SYNC1..4, DIRTY, DELETED, CONTACT_ID, LOOKUP,
 * DISPLAY_NAME), `data[/<id>]` (RAW_CONTACT_ID, MIMETYPE, DATA1..15 and the contact's LOOKUP,
 * DISPLAY_NAME, account), `contacts[/<id>]` (_ID, LOOKUP, DISPLAY_NAME: one contact per live raw
 * contact, no aggregation), `contacts/as_multi_vcard/<key:key...>` (vCard 3.0 of those contacts),
 * `settings` and `syncstate` (ContactsContract.SyncState get/set), with selection/args/sort and
 * batches in one transaction. As on a phone, a caller that is not a sync adapter
 * (`caller_is_syncadapter=true`) marks the raw contacts it writes DIRTY, and its delete of an
 * account's raw contact only marks it DELETED; a sync adapter's delete, or any delete of a
 * phone-local raw contact (no account), removes the row and its data. A URI naming
 * `account_name`/`account_type` limits raw_contacts and data queries to that account.
 * The display name comes from the structured name, else organization, phone, e-mail; a
 * structured name row gets DATA1 from its parts, or its parts from DATA1, as on a phone.
 */
class HostContactsProvider : HostSqlProvider(SCHEMA) {
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, "raw_contacts", RAW)
        addURI(AUTHORITY, "raw_contacts/#", RAW_ID)
        addURI(AUTHORITY, "data", DATA)
        addURI(AUTHORITY, "data/#", DATA_ID)
        addURI(AUTHORITY, "contacts", CONTACTS)
        addURI(AUTHORITY, "contacts/#", CONTACTS_ID)
        addURI(AUTHORITY, "contacts/as_multi_vcard/*", MULTI_VCARD)
        addURI(AUTHORITY, "settings", SETTINGS)
        addURI(AUTHORITY, "syncstate", SYNCSTATE)
    }

    private fun match(uri: Uri): Int = matcher.match(uri).also { require(it >= 0) { "Unknown URI: $uri" } }

    private fun byId(uri: Uri, where: Pair<String?, List<String>> = null to emptyList()) =
        and(where.first, "_id = ?") to where.second + uri.lastPathSegment!!

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (table, where) = when (match(uri)) {
            RAW -> "view_raw_contacts" to accountWhere(uri)
            RAW_ID -> "view_raw_contacts" to byId(uri, accountWhere(uri))
            DATA -> "view_data" to accountWhere(uri)
            DATA_ID -> "view_data" to byId(uri, accountWhere(uri))
            CONTACTS -> "view_contacts" to (null to emptyList())
            CONTACTS_ID -> "view_contacts" to byId(uri)
            SETTINGS -> "settings" to (null to emptyList())
            SYNCSTATE -> "syncstate" to (null to emptyList())
            else -> throw IllegalArgumentException("Cannot query $uri")
        }
        return select(table, projection, where.first, where.second, selection, selectionArgs, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val sync = isSyncAdapter(uri)
        return when (match(uri)) {
            RAW -> {
                if (!v.containsKey("account_name")) uri.getQueryParameter("account_name")?.let { v.put("account_name", it) }
                if (!v.containsKey("account_type")) uri.getQueryParameter("account_type")?.let { v.put("account_type", it) }
                if (!sync) v.put("dirty", 1)
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, v))
            }
            DATA -> {
                if (v.getAsString("mimetype") == CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) completeName(v)
                val id = db.insertOrThrow("data", null, v)
                if (!sync) touch(listOf(v.getAsLong("raw_contact_id")))
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)
            }
            SETTINGS -> {
                db.insertOrThrow("settings", null, v)
                ContactsContract.Settings.CONTENT_URI
            }
            SYNCSTATE -> ContentUris.withAppendedId(ContactsContract.SyncState.CONTENT_URI, db.insertOrThrow("syncstate", null, v))
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }.also { notifyChange(it) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val v = ContentValues(values ?: ContentValues())
        val sync = isSyncAdapter(uri)
        val count = when (val code = match(uri)) {
            RAW, RAW_ID -> {
                val ids = rawIds(if (code == RAW_ID) byId(uri) else null to emptyList(), selection, selectionArgs)
                if (!sync && !v.containsKey("dirty")) v.put("dirty", 1)
                ids.forEach { db.update("raw_contacts", v, "_id = ?", arrayOf(it.toString())) }
                ids.size
            }
            DATA, DATA_ID -> {
                val rows = dataRows(if (code == DATA_ID) byId(uri) else null to emptyList(), selection, selectionArgs)
                rows.forEach { db.update("data", v, "_id = ?", arrayOf(it.first.toString())) }
                if (!sync) touch(rows.map { it.second })
                rows.size
            }
            SETTINGS -> db.update("settings", v, selection, selectionArgs)
            SYNCSTATE -> db.update("syncstate", v, selection, selectionArgs)
            else -> throw IllegalArgumentException("Cannot update $uri")
        }
        if (count > 0) notifyChange(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val sync = isSyncAdapter(uri)
        val count = when (val code = match(uri)) {
            RAW, RAW_ID -> {
                val ids = rawIds(if (code == RAW_ID) byId(uri) else null to emptyList(), selection, selectionArgs)
                for (id in ids) {
                    val args = arrayOf(id.toString())
                    val local = db.query("raw_contacts", arrayOf("account_name"), "_id = ?", args, null, null, null)
                        .use { it.moveToFirst() && it.isNull(0) }
                    if (sync || local) {
                        db.delete("data", "raw_contact_id = ?", args)
                        db.delete("raw_contacts", "_id = ?", args)
                    } else {
                        db.update("raw_contacts", ContentValues().apply { put("deleted", 1); put("dirty", 1) }, "_id = ?", args)
                    }
                }
                ids.size
            }
            DATA, DATA_ID -> {
                val rows = dataRows(if (code == DATA_ID) byId(uri) else null to emptyList(), selection, selectionArgs)
                rows.forEach { db.delete("data", "_id = ?", arrayOf(it.first.toString())) }
                if (!sync) touch(rows.map { it.second })
                rows.size
            }
            SETTINGS -> db.delete("settings", selection, selectionArgs)
            SYNCSTATE -> db.delete("syncstate", selection, selectionArgs)
            else -> throw IllegalArgumentException("Cannot delete $uri")
        }
        if (count > 0) notifyChange(uri)
        return count
    }

    private fun rawIds(where: Pair<String?, List<String>>, selection: String?, selectionArgs: Array<String>?) =
        ids("view_raw_contacts", where.first, where.second, selection, selectionArgs)

    /** (data id, raw contact id) of the matched data rows. */
    private fun dataRows(where: Pair<String?, List<String>>, selection: String?, selectionArgs: Array<String>?) =
        select("view_data", arrayOf("_id", "raw_contact_id"), where.first, where.second, selection, selectionArgs, null)
            .use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getLong(1)) } }

    /** A change by the phone's own apps: the raw contacts need syncing. */
    private fun touch(rawIds: List<Long?>) = rawIds.filterNotNull().toSet().forEach {
        db.execSQL("UPDATE raw_contacts SET dirty = 1, version = version + 1 WHERE _id = ?", arrayOf(it))
    }

    /**
     * A structured name gets its display name (DATA1) from its parts, or its parts from the
     * display name when it has none (first word given, last family, any between middle).
     */
    private fun completeName(v: ContentValues) {
        val parts = listOf("data4", "data2", "data5", "data3", "data6").associateWith { v.getAsString(it)?.takeIf(String::isNotBlank) }
        val display = v.getAsString("data1")?.takeIf(String::isNotBlank)
        if (display == null) {
            parts.values.filterNotNull().joinToString(" ").takeIf { it.isNotEmpty() }?.let { v.put("data1", it) }
        } else if (parts.values.all { it == null }) {
            // The name is split on spaces only, so "Dr. Jane Doe" gets given name "Dr.", middle
            // name "Jane" and family name "Doe"; a phone's name splitter knows prefixes such as
            // "Dr." and stores that as the prefix (DATA4), with "Jane" as the given name.
            val words = display.trim().split(Regex("\\s+"))
            v.put("data2", words.first())
            if (words.size > 1) v.put("data3", words.last())
            if (words.size > 2) v.put("data5", words.subList(1, words.size - 1).joinToString(" "))
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (match(uri) != MULTI_VCARD) throw FileNotFoundException("No file at $uri")
        val text = uri.lastPathSegment!!.split(':').joinToString("") { vcard(it) }
        val file = File.createTempFile("contacts", ".vcf", context!!.cacheDir)
        file.writeText(text)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).also { file.delete() }
    }

    /** The contact under [lookup] as one vCard 3.0, or "" when there is none. */
    private fun vcard(lookup: String): String {
        val name = db.query("view_contacts", arrayOf("display_name"), "lookup = ?", arrayOf(lookup), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) ?: "" else null } ?: return ""
        val out = StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:${escape(name)}\r\n")
        db.query("view_data", DATA_COLUMNS, "lookup = ?", arrayOf(lookup), null, null, "_id").use { c ->
            while (c.moveToNext()) {
                fun d(i: Int) = c.getString(i) ?: ""
                fun type(label: String?) = label?.let { ";TYPE=$it" } ?: ""
                val line = when (c.getString(0)) {
                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> "N:" + listOf(3, 2, 5, 4, 6).joinToString(";") { escape(d(it)) }
                    CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> "TEL" + type(PHONE_TYPES[c.getString(2)]) + ":" + escape(d(1))
                    CommonDataKinds.Email.CONTENT_ITEM_TYPE -> "EMAIL" + type(EMAIL_TYPES[c.getString(2)]) + ":" + escape(d(1))
                    CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE ->
                        "ADR" + type(POSTAL_TYPES[c.getString(2)]) + ":" + listOf(5, 6, 4, 7, 8, 9, 10).joinToString(";") { escape(d(it)) }
                    CommonDataKinds.Organization.CONTENT_ITEM_TYPE ->
                        "ORG:" + escape(d(1)) + (if (c.isNull(5)) "" else ";" + escape(d(5))) + (if (c.isNull(4)) "" else "\r\nTITLE:" + escape(d(4)))
                    CommonDataKinds.Note.CONTENT_ITEM_TYPE -> "NOTE:" + escape(d(1))
                    CommonDataKinds.Website.CONTENT_ITEM_TYPE -> "URL:" + d(1)
                    CommonDataKinds.Event.CONTENT_ITEM_TYPE -> if (c.getString(2) == BIRTHDAY) "BDAY:" + d(1) else null
                    else -> null
                }
                if (line != null) out.append(line).append("\r\n")
            }
        }
        return out.append("END:VCARD\r\n").toString()
    }

    companion object {
        const val AUTHORITY = ContactsContract.AUTHORITY
        private const val RAW = 1
        private const val RAW_ID = 2
        private const val DATA = 3
        private const val DATA_ID = 4
        private const val CONTACTS = 5
        private const val CONTACTS_ID = 6
        private const val MULTI_VCARD = 7
        private const val SETTINGS = 8
        private const val SYNCSTATE = 9

        private val DATA_COLUMNS = arrayOf("mimetype") + (1..10).map { "data$it" }
        private val PHONE_TYPES = mapOf("1" to "HOME", "2" to "CELL", "3" to "WORK", "4" to "WORK,FAX", "5" to "HOME,FAX", "6" to "PAGER")
        private val EMAIL_TYPES = mapOf("1" to "HOME", "2" to "WORK", "4" to "CELL")
        private val POSTAL_TYPES = mapOf("1" to "HOME", "2" to "WORK")
        private const val BIRTHDAY = "3"

        private fun escape(s: String) = s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")

        private fun first(mime: String, expression: String) =
            "(SELECT $expression FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '$mime' ORDER BY d._id LIMIT 1)"

        /**
         * The ranking here is structured name, organization, phone, then e-mail, and a nickname is
         * never used; on a phone a nickname ranks below the structured name and above the
         * organization.
         */
        private val DISPLAY_NAME = "COALESCE(" + listOf(
            first(
                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                "COALESCE(NULLIF(data1, ''), NULLIF(TRIM(COALESCE(data4 || ' ', '') || COALESCE(data2 || ' ', '') || " +
                    "COALESCE(data5 || ' ', '') || COALESCE(data3 || ' ', '') || COALESCE(data6, '')), ''))",
            ),
            first(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "NULLIF(data1, '')"),
            first(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "NULLIF(data1, '')"),
            first(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "NULLIF(data1, '')"),
        ).joinToString(", ") + ")"

        /**
         * The data table has no DATA_VERSION or SYNC1..SYNC4 columns of ContactsContract.Data
         * (data_version, data_sync1..4), so a write that names them fails here, while a phone's
         * provider keeps them.
         */
        private val SCHEMA = listOf(
            """CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,
                sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, dirty INTEGER NOT NULL DEFAULT 0,
                deleted INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1)""",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, " +
                "is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, " +
                (1..15).joinToString(", ") { "data$it TEXT" } + ")",
            """CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER, should_sync INTEGER,
                UNIQUE (account_name, account_type) ON CONFLICT REPLACE)""",
            """CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data BLOB,
                UNIQUE (account_name, account_type) ON CONFLICT REPLACE)""",
            "CREATE VIEW view_raw_contacts AS SELECT r.*, CASE WHEN r.deleted = 0 THEN r._id END AS contact_id, " +
                "'r' || r._id AS lookup, $DISPLAY_NAME AS display_name FROM raw_contacts r",
            "CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.lookup, r.display_name, r.account_name, r.account_type " +
                "FROM data d JOIN view_raw_contacts r ON r._id = d.raw_contact_id",
            "CREATE VIEW view_contacts AS SELECT contact_id AS _id, lookup, display_name FROM view_raw_contacts WHERE deleted = 0",
        )
    }
}
