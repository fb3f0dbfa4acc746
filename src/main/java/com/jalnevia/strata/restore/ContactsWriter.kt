package com.jalnevia.strata.restore

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import com.jalnevia.strata.account.pim.LocalContactRows
import com.jalnevia.strata.account.pim.MigrationPlanner
import com.jalnevia.strata.account.pim.PimContact
import com.jalnevia.strata.account.pim.SourceContact
import com.jalnevia.strata.account.pim.VcardCodec
import java.util.Locale
import java.util.UUID

/**
 * Writes the cards of a restored vCard file into the contacts provider: into the chosen account,
 * or onto the phone itself when none is chosen. A card whose phone number or e-mail (or, having
 * neither, whose name) is already among the phone's contacts is skipped, so a repeated restore
 * adds nothing.
 */
class ContactsWriter(private val context: Context) {

    fun write(vcf: String, accountType: String?, accountName: String?): WriteSummary {
        val sources = cards(vcf).map { SourceContact(0L, accountType, it) }
        val plan = MigrationPlanner.contacts(sources, existing())
        var added = 0
        for (copy in plan.copies) {
            val ops = ArrayList<ContentProviderOperation>()
            ops += ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .build()
            for (row in LocalContactRows.toRows(copy.contact)) {
                val op = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, row.mimeType)
                row.values.forEach { (column, value) -> op.withValue(column, value) }
                ops += op.build()
            }
            if (context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops).firstOrNull()?.uri != null) added++
        }
        return WriteSummary(added, plan.skipped)
    }

    /**
     * Each `BEGIN:VCARD`…`END:VCARD` block of [vcf] read by [VcardCodec]. A restored card has no
     * sync identity to keep, so each gets a fresh UID first (the codec reads only cards with one).
     */
    private fun cards(vcf: String): List<PimContact> {
        val cards = mutableListOf<StringBuilder>()
        var depth = 0
        for (line in vcf.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            val marker = line.trim().uppercase(Locale.ROOT)
            if (marker == "BEGIN:VCARD" && depth++ == 0) {
                cards += StringBuilder(line).append("\r\nUID:").append(UUID.randomUUID()).append("\r\n")
                continue
            }
            if (depth > 0) cards.last().append(line).append("\r\n")
            if (marker == "END:VCARD" && depth > 0) depth--
        }
        return cards.mapNotNull { VcardCodec.parse(it.toString()) }
    }

    /** The phones, e-mails and names of the contacts already on the phone. */
    private fun existing(): ExistingContacts {
        val phones = HashSet<String>()
        val emails = HashSet<String>()
        val names = HashSet<String>()
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1),
            "${ContactsContract.Data.MIMETYPE} IN (?, ?, ?)",
            arrayOf(LocalContactRows.MIME_PHONE, LocalContactRows.MIME_EMAIL, LocalContactRows.MIME_NAME),
            null,
        )?.use { c ->
            while (c.moveToNext()) {
                val value = c.getString(1) ?: continue
                when (c.getString(0)) {
                    LocalContactRows.MIME_PHONE -> phones += ContactsMerge.normalizePhone(value)
                    LocalContactRows.MIME_EMAIL -> emails += ContactsMerge.normalizeEmail(value)
                    else -> names += ContactsMerge.normalizeName(value)
                }
            }
        }
        return ExistingContacts(phones, emails, names)
    }
}
