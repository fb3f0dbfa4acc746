package com.jalnevia.strata.backup.sets

import android.Manifest
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.RawContacts
import com.google.gson.JsonObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * Exports contacts as one `contacts.vcf`, using the Contacts Provider's multi-vCard output for batches of
 * lookup keys. Requires `READ_CONTACTS`.
 *
 * Unless [includeSynced] is set, only contacts that have a non-deleted raw contact whose `account_type`
 * [AccountFilter] includes are exported. When the provider returns no usable vCard for a batch, the cards of
 * that batch are built from each contact's data rows instead.
 */
class ContactsSource(
    context: Context,
    workDir: File,
    private val includeSynced: Boolean = false,
) : GeneratedSource(context, workDir) {
    override val set = "contacts"
    override val fileName = "contacts.vcf"
    override val mime = "text/x-vcard"

    override fun extraAttrs(attrs: JsonObject) {
        attrs.addProperty("account_type", AccountFilter.attr(includeSynced))
    }

    /**
     * `contact_id`s of non-deleted raw contacts whose `account_type` [AccountFilter] includes.
     * With `includeSynced` true there is no limit: `null` ⇒ everything is exported.
     */
    private fun includedContacts(): Set<Long>? {
        // With includeSynced set there is no filter; generate() reads null as "export every
        // contact" and skips the id check.
        if (includeSynced) return null
        val ids = HashSet<Long>()
        context.contentResolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE),
            "${RawContacts.DELETED} = 0", null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // RawContacts.CONTACT_ID is a LONG; `getLong(0)` always returns a primitive 0 even when
                // the column is NULL (orphan RawContacts with no Contact). Add only non-null ids, so
                // the `contains(Long)` check of the export does not match that phantom 0.
                if (!c.isNull(0) && AccountFilter.includes(c.getString(1), includeSynced)) ids.add(c.getLong(0))
            }
        }
        // An empty set is not the same as null: it means no account qualified, and generate() then
        // exports no contacts.
        return ids
    }

    override fun generate(out: OutputStream): Int {
        val cr = context.contentResolver
        // Checked before any query, so without READ_CONTACTS nothing is written to out and the
        // caller gets a SecurityException.
        if (!granted(Manifest.permission.READ_CONTACTS)) throw SecurityException("Contacts permission is off")
        val included = includedContacts() // null = all (includeSynced)
        val keys = ArrayList<String>()
        // `_id` is read as a Long and compared with `included` (Set<Long>).
        cr.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID), null, null, ContactsContract.Contacts._ID)?.use { c ->
            while (c.moveToNext()) {
                // Contacts whose _id is not in the included set are skipped. With an empty set,
                // every contact is skipped.
                if (included != null && c.getLong(1) !in included) continue
                // Rows without a lookup key are dropped, because the multi-vCard URI can only be
                // built from keys.
                c.getString(0)?.let { keys.add(it) }
            }
        }
        var count = 0
        // One provider request per BATCH keys. For example, 250 keys make three requests, of 100,
        // 100 and 50 keys.
        for (chunk in keys.chunked(BATCH)) {
            val uri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI,
                Uri.encode(chunk.joinToString(":")),
            )
            // read the provider's vCard; if it fails or holds no cards, we write the cards built
            // from the fields we read ourselves below.
            val vc = runCatching {
                // Any exception while opening or reading gives null, which sends this batch to the
                // fallback below.
                cr.openAssetFileDescriptor(uri, "r")?.use { it.createInputStream().use(InputStream::readBytes) }
            }.getOrNull()
            // A response that holds zero cards is treated the same as a failed read.
            val n = if (vc != null) VcardWriter.countCards(String(vc, Charsets.UTF_8)) else 0
            if (vc != null && n > 0) {
                out.write(vc)
                // Since n > 0, vc is not empty here. Adding CRLF when the last byte is not LF
                // makes the next batch start on a new line.
                if (vc.last() != '\n'.code.toByte()) out.write("\r\n".toByteArray(Charsets.UTF_8))
                count += n
            } else {
                // Contacts with no display name are dropped, so count can be lower than the number
                // of keys in the chunk.
                val built = chunk.mapNotNull { lookupKey -> readCard(lookupKey) }
                out.write(VcardWriter.write(built).toByteArray(Charsets.UTF_8))
                count += built.size
            }
        }
        return count
    }

    /** Read a contact's fields from the Contacts Provider and build a [ContactCard]. */
    private fun readCard(lookupKey: String): ContactCard? {
        val cr = context.contentResolver
        var givenF: String? = null; var familyF: String? = null; var middleF: String? = null
        var prefixF: String? = null; var suffixF: String? = null
        var org: String? = null; var title: String? = null; var note: String? = null
        var bday: String? = null
        var display: String? = null
        val phones = ArrayList<Pair<String, String>>()
        val emails = ArrayList<Pair<String, String>>()
        val adrs = ArrayList<Pair<String, String>>()
        val urls = ArrayList<String>()
        cr.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA4, ContactsContract.Data.DATA5, ContactsContract.Data.DATA6,
            ),
            "${ContactsContract.Data.LOOKUP_KEY} = ?", arrayOf(lookupKey), null,
        )?.use { c ->
            while (c.moveToNext()) {
                val mime = c.getString(0)
                // The first non-null display name across the contact's data rows is kept.
                if (display == null) display = c.getString(1)
                val d1 = c.getString(2)
                when (mime) {
                    // Blank numbers are skipped. The type is read from DATA2.
                    CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> d1?.takeIf { it.isNotBlank() }?.let { phones.add(phoneType(c.getInt(3)) to it) }
                    // Any email type other than TYPE_HOME is labelled "work".
                    CommonDataKinds.Email.CONTENT_ITEM_TYPE -> d1?.takeIf { it.isNotBlank() }?.let { emails.add((if (c.getInt(3) == CommonDataKinds.Email.TYPE_HOME) "home" else "work") to it) }
                    // Any postal type other than TYPE_WORK is labelled "home".
                    CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> d1?.takeIf { it.isNotBlank() }?.let { adrs.add((if (c.getInt(3) == CommonDataKinds.StructuredPostal.TYPE_WORK) "work" else "home") to it) }
                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        // DATA2 to DATA6 hold given, family, prefix, middle and suffix. A later
                        // name row overwrites an earlier one.
                        givenF = c.getString(3); familyF = c.getString(4)
                        prefixF = c.getString(5); middleF = c.getString(6); suffixF = c.getString(7)
                    }
                    // Company is read from DATA1 and title from DATA4.
                    CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> { org = d1; title = c.getString(5) }
                    CommonDataKinds.Note.CONTENT_ITEM_TYPE -> note = d1
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE -> d1?.takeIf { it.isNotBlank() }?.let { urls.add(it) }
                    // Only the birthday event is kept, with its date copied from DATA1 as stored.
                    CommonDataKinds.Event.CONTENT_ITEM_TYPE -> if (c.getInt(3) == CommonDataKinds.Event.TYPE_BIRTHDAY) bday = d1
                }
            }
        }
        // With no data rows, or no display name, the contact yields no card.
        val fn = display ?: return null
        return ContactCard(fn, familyF, givenF, middleF, prefixF, suffixF, phones, emails, adrs, org, title, note, bday, urls)
    }

    /**
     * Every type other than home, work and mobile is mapped to "voice".
     */
    private fun phoneType(t: Int): String = when (t) {
        CommonDataKinds.Phone.TYPE_HOME -> "home"
        CommonDataKinds.Phone.TYPE_WORK -> "work"
        CommonDataKinds.Phone.TYPE_MOBILE -> "cell"
        else -> "voice"
    }

    companion object { private const val BATCH = 100 }
}
