package com.jalnevia.strata.account.pim

import com.jalnevia.strata.backup.sets.ContentLines
import com.jalnevia.strata.restore.ContentLine
import com.jalnevia.strata.restore.ContentLineParser
import java.util.Locale

/**
 * Reads and writes a contact vCard for [PimContact] — vCard 3.0 and 4.0 — preserving unmapped
 * properties verbatim in [PimContact.extraLines].
 *
 * Parsing is built on the shared [RawLines] (unfolding/folding) and [ContentLineParser]
 * (parameter/escape handling).
 */
object VcardCodec {

    // Properties with a structured PimContact slot (BEGIN/END are still passed through when nested).
    private val mapped = setOf("BEGIN", "END", "VERSION", "UID", "FN", "N", "TEL", "EMAIL", "ADR", "ORG", "TITLE", "NOTE", "BDAY", "URL", "PRODID", "REV")
    /**
     * Order here decides ties, not the order in TYPE. For example, TYPE=work,cell gives "cell"
     * because "cell" is listed before "work".
     */
    private val knownTypes = listOf("cell", "mobile", "home", "work", "fax", "pager", "other")

    /**
     * Parses [text] into the [PimContact] for a `BEGIN:VCARD`…`END:VCARD` block, or `null` when absent
     * or when the card has no `UID`.
     *
     * Properties without a dedicated structured [PimContact] slot are preserved in the raw
     * [PimContact.extraLines].
     */
    fun parse(text: String): PimContact? {
        val lines = RawLines.unfold(text)
        val start = lines.indexOfFirst { RawLines.name(it) == "BEGIN" && it.substringAfter(':').trim().equals("VCARD", true) }
        if (start < 0) return null
        // The card spans from BEGIN to its own END:VCARD. Examine only that slice (not trailing lines
        // from a following card in a vCard file), and count nested BEGIN lines inside so a child vCard's
        // END:VCARD does not terminate the card early.
        val body = ArrayList<String>()
        var depth = 0
        // Marks body lines that sit inside a nested card, so they stay out of the structured fields.
        val inner = ArrayList<Boolean>()
        // Only the first card in the text is read, and any later cards are ignored. Depth starts
        // at 0, so the first END:VCARD outside a nested card ends the slice. A nested card's own
        // END is kept in body.
        for (line in lines.drop(start + 1)) {
            val name = RawLines.name(line)
            val value = line.substringAfter(':').trim()
            if (name == "END" && value.equals("VCARD", true) && depth == 0) break
            if (name == "BEGIN") depth++
            if (name == "END") depth--
            inner.add(depth > 0)
            body.add(line)
        }
        // Lines that RawLines.parse rejects are dropped from the structured fields only. The
        // extras below filter body, not parsed.
        val parsed: List<Pair<String, ContentLine>> = body.filterIndexed { i, _ -> !inner[i] }.mapNotNull { raw -> RawLines.parse(raw)?.let { raw to it } }
        // Only the first occurrence counts. Later duplicates of a mapped single-value property are
        // neither used nor kept in extras, because mapped names are excluded there.
        fun one(name: String): ContentLine? = parsed.firstOrNull { it.second.name == name }?.second

        // A card without a non-blank UID yields null even if every other field is present.
        val uid = one("UID")?.value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Any other or missing VERSION is read as 3.0, so write emits it as 3.0.
        val version = one("VERSION")?.value?.trim()?.takeIf { it == "3.0" || it == "4.0" } ?: "3.0"

        val structuredName = one("N")?.let { ContentLineParser.components(it.value) }.orEmpty()
        val org = one("ORG")?.let { ContentLineParser.components(it.value) }.orEmpty()
        fun text(name: String): String? = one(name)?.let { ContentLineParser.unescape(it.value).trim().takeIf { v -> v.isNotEmpty() } }
        fun part(list: List<String>, i: Int): String? = list.getOrNull(i)?.trim()?.takeIf { it.isNotEmpty() }

        val phones = parsed.filter { it.second.name == "TEL" }
            .map { Typed(type(it.second, "other"), ContentLineParser.unescape(it.second.value).removePrefix("tel:").trim()) }
            .filter { it.value.isNotEmpty() }
        val emails = parsed.filter { it.second.name == "EMAIL" }
            .map { Typed(type(it.second, "other"), ContentLineParser.unescape(it.second.value).trim()) }
            .filter { it.value.isNotEmpty() }
        // ADR components are split by ContentLineParser.components and each one trimmed.
        val addresses = parsed.filter { it.second.name == "ADR" }
            .map { (_, line) ->
                val c = ContentLineParser.components(line.value).map { it.trim() }
                PostalAddress(
                    type = type(line, "home"), poBox = c.getOrElse(0) { "" }, extended = c.getOrElse(1) { "" },
                    street = c.getOrElse(2) { "" }, locality = c.getOrElse(3) { "" }, region = c.getOrElse(4) { "" },
                    postalCode = c.getOrElse(5) { "" }, country = c.getOrElse(6) { "" },
                )
            }
            .filter { !it.isEmpty }
        // URL keeps its raw value but decodes the vCard escapes \:, \, and \;.
        val urls = parsed.filter { it.second.name == "URL" }
            .map { it.second.value.trim().replace("\\:", ":").replace("\\,", ",").replace("\\;", ";") }
            .filter { it.isNotEmpty() }

        // Raw passthrough keeps every property without a structured slot, plus nested BEGIN/END lines
        // and every line of a nested card.
        val extras = body.filterIndexed { i, line -> inner[i] || RawLines.name(line).let { n -> n !in mapped || n == "BEGIN" || n == "END" } }

        // Display order is prefix, given, middle, family, suffix, skipping blanks. For example,
        // N:F;G;M;P;S composes "P G M F S".
        val composedName = listOfNotNull(part(structuredName, 3), part(structuredName, 1), part(structuredName, 2), part(structuredName, 0), part(structuredName, 4)).joinToString(" ")
        // The fallback chain ends in "", so formattedName is never null.
        val formattedName = text("FN") ?: composedName.takeIf { it.isNotEmpty() } ?: org.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            ?: emails.firstOrNull()?.value ?: phones.firstOrNull()?.value ?: ""
        return PimContact(
            uid = uid, formattedName = formattedName,
            familyName = part(structuredName, 0), givenName = part(structuredName, 1), middleName = part(structuredName, 2),
            prefix = part(structuredName, 3), suffix = part(structuredName, 4),
            phones = phones, emails = emails, addresses = addresses,
            organization = org.getOrNull(0)?.trim()?.takeIf { it.isNotEmpty() }, department = org.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() },
            title = text("TITLE"), note = text("NOTE"), birthday = one("BDAY")?.value?.trim()?.takeIf { it.isNotEmpty() },
            urls = urls, extraLines = extras, version = version,
        )
    }

    /** The known TYPE value for [line] (`cell`/`home`/`work`/…, `mobile` read as `cell`), else [fallback]. Splits the comma list. */
    private fun type(line: ContentLine, fallback: String): String {
        val raw = line.params["TYPE"] ?: return fallback
        val tokens = raw.split(',').map { it.trim().trim('"').lowercase(Locale.ROOT) }
        // When no token is known, the fallback is returned. "mobile" is stored as "cell", so it is
        // written back as CELL or cell.
        return when (val known = knownTypes.firstOrNull { it in tokens } ?: return fallback) {
            "mobile" -> "cell"
            else -> known
        }
    }

    /** Serializes [contact] to one folded `BEGIN:VCARD`…`END:VCARD` block, as 3.0 when [PimContact.version] is `3.0` and 4.0 otherwise.
     *  Type tokens are written in each revision's canonical case (v4 lowercase `TYPE=work`, v3 uppercase `TYPE=WORK`). */
    fun write(contact: PimContact): String {
        // Anything other than exactly "3.0" is written as 4.0.
        val v4 = contact.version != "3.0"
        fun t(token: String) = if (v4) token.lowercase(Locale.ROOT) else token.uppercase(Locale.ROOT)
        val lines = mutableListOf<String>()
        lines += "BEGIN:VCARD"
        lines += "VERSION:" + if (v4) "4.0" else "3.0"
        // UID, BDAY and URL go through RawLines.plain rather than ContentLines.escape. This
        // matches parse, which reads them without ContentLineParser.unescape.
        lines += "UID:" + RawLines.plain(contact.uid)
        lines += "FN:" + ContentLines.escape(contact.formattedName)
        // All five N components are always written, even when they are all empty. Parse then
        // composes an empty name, and FN takes precedence.
        lines += "N:" + listOf(contact.familyName, contact.givenName, contact.middleName, contact.prefix, contact.suffix).joinToString(";") { ContentLines.escape(it.orEmpty()) }
        contact.phones.forEach { lines += "TEL;TYPE=" + t(it.type) + ":" + ContentLines.escape(it.value) }
        contact.emails.forEach { lines += "EMAIL;TYPE=" + t(it.type) + ":" + ContentLines.escape(it.value) }
        contact.addresses.forEach { a ->
            val parts = listOf(a.poBox, a.extended, a.street, a.locality, a.region, a.postalCode, a.country)
            lines += "ADR;TYPE=" + t(a.type) + ":" + parts.joinToString(";") { ContentLines.escape(it) }
        }
        // A missing organization with a department set writes "ORG:;Dept". This keeps the
        // department at component index 1 for parse.
        if (contact.organization != null || contact.department != null) lines += "ORG:" + listOfNotNull(contact.organization ?: "", contact.department).joinToString(";") { ContentLines.escape(it) }
        contact.title?.let { lines += "TITLE:" + ContentLines.escape(it) }
        contact.birthday?.let { lines += "BDAY:" + RawLines.plain(it) }
        contact.urls.forEach { lines += "URL:" + RawLines.plain(it) }
        contact.note?.let { lines += "NOTE:" + ContentLines.escape(it) }
        // Extras include nested BEGIN/END lines, so a child card is placed after the mapped
        // properties and before the closing END:VCARD.
        lines += contact.extraLines // unmapped properties round-trip verbatim
        lines += "END:VCARD"
        return RawLines.fold(lines)
    }
}
