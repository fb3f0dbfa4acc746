package com.jalnevia.strata.account.pim

import com.jalnevia.strata.restore.ContactRow
import com.jalnevia.strata.restore.ContactsMerge
import com.jalnevia.strata.restore.ExistingContacts

/**
 * Converts between vCard [PimContact]s and raw `ContactsContract.Data` rows. Because it is pure,
 * both directions and the [existing] snapshot are unit-testable without a device.
 *
 * Each vCard property maps to a `ContactsContract.CommonDataKinds` MIME and back.
 */
object LocalContactRows {
    // ContactsContract MIME types (stable Android constants, mirrored here to stay Android-free).
    const val MIME_NAME = "vnd.android.cursor.item/name"
    const val MIME_PHONE = "vnd.android.cursor.item/phone_v2"
    const val MIME_EMAIL = "vnd.android.cursor.item/email_v2"
    const val MIME_POSTAL = "vnd.android.cursor.item/postal-address_v2"
    const val MIME_ORGANIZATION = "vnd.android.cursor.item/organization"
    const val MIME_NOTE = "vnd.android.cursor.item/note"
    const val MIME_EVENT = "vnd.android.cursor.item/contact_event"
    const val MIME_WEBSITE = "vnd.android.cursor.item/website"

    /** The MIMEs this mapping reads in [fromRows] and writes in [toRows]. */
    val MAPPED: Set<String> = setOf(
        MIME_NAME, MIME_PHONE, MIME_EMAIL, MIME_POSTAL, MIME_ORGANIZATION,
        MIME_NOTE, MIME_EVENT, MIME_WEBSITE,
    )

    // ---- whole-contact projection (raw row set -> PimContact) ----

    /**
     * Fold a contact's raw [rows] into a [PimContact]. Metadata that never surfaces through the
     * rows (extra vCard lines, the source version) is carried over from [base] when touching an
     * existing contact, so a touch never drops it (see [LocalEventRows.fromValues]).
     */
    fun fromRows(uid: String, rows: List<DataRow>, base: PimContact? = null): PimContact {
        // Only the first name row and the first organization row are read. Any further rows of
        // those kinds are ignored.
        val name = rows.firstOrNull { it.mimeType == MIME_NAME }
        val org = rows.firstOrNull { it.mimeType == MIME_ORGANIZATION }

        // Phone and e-mail rows without a data1 value are dropped, so an empty row never becomes a
        // blank entry.
        val phones = rows.filter { it.mimeType == MIME_PHONE }
            .mapNotNull { r -> r.text("data1")?.let { Typed(phoneType(r.int("data2")), it) } }
        val emails = rows.filter { it.mimeType == MIME_EMAIL }
            .mapNotNull { r -> r.text("data1")?.let { Typed(emailType(r.int("data2")), it) } }
        // An address row with neither structured parts nor data1 yields null, and mapNotNull drops
        // it.
        val addresses = rows.filter { it.mimeType == MIME_POSTAL }.mapNotNull { r ->
            val a = PostalAddress(
                type = postalType(r.int("data2")),
                poBox = r.text("data5").orEmpty(), extended = r.text("data6").orEmpty(),
                street = r.text("data4").orEmpty(), locality = r.text("data7").orEmpty(),
                region = r.text("data8").orEmpty(), postalCode = r.text("data9").orEmpty(),
                country = r.text("data10").orEmpty(),
            )
            // A row without structured parts may still carry the whole address in data1;
            // keep it as the street line.
            when {
                !a.isEmpty -> a
                r.text("data1") != null -> a.copy(street = r.text("data1").orEmpty())
                else -> null
            }
        }

        val given = name?.text("data2")
        val family = name?.text("data3")
        // The fallback order is data1 first. Next come prefix, given, middle, family and suffix
        // joined by spaces, so given "Ada" and family "Lovelace" gives "Ada Lovelace". After that
        // come the organization, the first e-mail and the first phone. The last fallback is "", so
        // the result is never null.
        val formatted = name?.text("data1")
            ?: listOfNotNull(name?.text("data4"), given, name?.text("data5"), family, name?.text("data6"))
                .joinToString(" ").ifEmpty { null }
            ?: org?.text("data1") ?: emails.firstOrNull()?.value ?: phones.firstOrNull()?.value
            .orEmpty()

        // Only an event row of type 3 counts as the birthday. toRows writes the birthday with the
        // same code, so it reads back.
        val birthday = rows.firstOrNull { it.mimeType == MIME_EVENT && it.int("data2") == 3 }?.text("data1")

        return PimContact(
            uid = uid,
            formattedName = formatted,
            familyName = family,
            givenName = given,
            middleName = name?.text("data5"),
            prefix = name?.text("data4"),
            suffix = name?.text("data6"),
            phones = phones, emails = emails, addresses = addresses,
            organization = org?.text("data1"), department = org?.text("data5"), title = org?.text("data4"),
            note = rows.firstOrNull { it.mimeType == MIME_NOTE }?.text("data1"),
            birthday = birthday,
            urls = rows.filter { it.mimeType == MIME_WEBSITE }.mapNotNull { it.text("data1") },
            extraLines = base?.extraLines.orEmpty(),
            version = base?.version ?: "4.0",
        )
    }

    // ---- write (PimContact -> ContactRow list) ----

    /** Expand [contact] to its `Data` rows under the given MIME discriminators. */
    fun toRows(contact: PimContact): List<ContactRow> {
        val out = mutableListOf<ContactRow>()
        // The name row is always written, even when every field is null and its map ends up empty.
        // Null values are filtered out so no column is written as null.
        out += ContactRow(
            MIME_NAME,
            linkedMapOf<String, Any?>(
                "data1" to contact.formattedName.ifEmpty { null },
                "data2" to contact.givenName,
                "data3" to contact.familyName,
                "data4" to contact.prefix,
                "data5" to contact.middleName,
                "data6" to contact.suffix,
            ).filterValues { it != null },
        )
        contact.phones.forEach { out += ContactRow(MIME_PHONE, mapOf("data1" to it.value, "data2" to phoneTypeCode(it.type))) }
        contact.emails.forEach { out += ContactRow(MIME_EMAIL, mapOf("data1" to it.value, "data2" to emailTypeCode(it.type))) }
        contact.addresses.forEach { a ->
            out += ContactRow(
                MIME_POSTAL,
                linkedMapOf<String, Any?>(
                    "data1" to a.formatted,
                    "data2" to postalTypeCode(a.type),
                    "data4" to a.street.ifEmpty { null },
                    "data5" to a.poBox.ifEmpty { null }, "data6" to a.extended.ifEmpty { null },
                    "data7" to a.locality.ifEmpty { null }, "data8" to a.region.ifEmpty { null },
                    "data9" to a.postalCode.ifEmpty { null }, "data10" to a.country.ifEmpty { null },
                ).filterValues { it != null },
            )
        }
        // The organization row is written only when at least one of its three fields is set.
        if (contact.organization != null || contact.title != null || contact.department != null) {
            out += ContactRow(
                MIME_ORGANIZATION,
                linkedMapOf<String, Any?>(
                    "data1" to contact.organization, "data4" to contact.title, "data5" to contact.department,
                ).filterValues { it != null },
            )
        }
        contact.note?.let { out += ContactRow(MIME_NOTE, mapOf("data1" to it)) }
        contact.birthday?.let { out += ContactRow(MIME_EVENT, mapOf("data1" to it, "data2" to 3)) }
        // Every URL is written with type 7, and fromRows ignores the type, so no website label
        // survives a round trip.
        contact.urls.forEach { out += ContactRow(MIME_WEBSITE, mapOf("data1" to it, "data2" to 7)) }
        return out
    }

    // ---- label <-> code maps ----
    // Codes are the ContactsContract.CommonDataKinds TYPE_* values.

    fun phoneType(code: Int?): String = when (code) {
        1 -> "home"
        3 -> "work"
        2 -> "cell"
        // Codes 4 and 5 both read as "fax", but "fax" always writes back as 4. A code-5 fax
        // therefore returns as code 4 after a round trip.
        4, 5 -> "fax"
        6 -> "pager"
        else -> "other"
    }

    /**
     * "mobile" is accepted as an alias of "cell". Any unknown label writes 7, which phoneType
     * reads back as "other".
     */
    fun phoneTypeCode(type: String): Int = when (type) {
        "home" -> 1
        "work" -> 3
        "cell", "mobile" -> 2
        "fax" -> 4
        "pager" -> 6
        else -> 7
    }

    fun emailType(code: Int?): String = when (code) {
        1 -> "home"
        2 -> "work"
        4 -> "cell"
        else -> "other"
    }

    /**
     * Unknown labels write 3, which emailType reads back as "other" through its else branch.
     */
    fun emailTypeCode(type: String): Int = when (type) {
        "home" -> 1
        "work" -> 2
        "cell", "mobile" -> 4
        else -> 3
    }

    /**
     * Null or unknown codes read as "home", and postalTypeCode writes unknown labels as 1, so home
     * is the default in both directions.
     */
    fun postalType(code: Int?): String = when (code) {
        2 -> "work"
        3 -> "other"
        else -> "home"
    }

    fun postalTypeCode(type: String): Int = when (type) {
        "work" -> 2
        "other" -> 3
        else -> 1
    }

    /**
     * Fold already-loaded [contacts] into the [ExistingContacts] snapshot of their phones, e-mails
     * and names, normalized the way [ContactsMerge] compares them.
     */
    fun existing(contacts: Collection<PimContact>): ExistingContacts =
        ExistingContacts(
            phones = contacts.flatMap { c -> c.phones.map { ContactsMerge.normalizePhone(it.value) } }.toSet(),
            emails = contacts.flatMap { c -> c.emails.map { ContactsMerge.normalizeEmail(it.value) } }.toSet(),
            names = contacts.map { ContactsMerge.normalizeName(it.formattedName) }.toSet(),
        )
}
