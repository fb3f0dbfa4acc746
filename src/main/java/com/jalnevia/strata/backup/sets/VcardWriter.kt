/*
 * Turns a list of contact cards into one vCard 3.0 text, with one BEGIN/END block per card in
 * input order. Each property line is built with escaped values and handed to ContentLines.fold
 * together with the shared StringBuilder. Optional single properties are skipped when null or
 * blank, while N always gets five parts.
 */
package com.jalnevia.strata.backup.sets

/**
 * Serialises [ContactCard]s to vCard 3.0 with content-line folding.
 */
object VcardWriter {

    fun write(cards: List<ContactCard>): String = buildString {
        for (card in cards) {
            writeLine(this, "BEGIN:VCARD")
            writeLine(this, "VERSION:3.0")
            writeLine(this, "FN:${ContentLines.escape(card.displayName)}")
            // Null parts become empty, so family Doe, given Jane and the rest null give
            // "N:Doe;Jane;;;".
            writeLine(
                this,
                "N:" + listOf(
                    card.familyName, card.givenName, card.middleName,
                    card.prefix, card.suffix,
                ).joinToString(";") { ContentLines.escape(it ?: "") },
            )

            card.phones.forEach { (type, value) ->
                writeLine(this, "TEL;TYPE=${type.uppercase()}:${ContentLines.escape(value)}")
            }
            card.emails.forEach { (type, value) ->
                writeLine(this, "EMAIL;TYPE=INTERNET,${type.uppercase()}:${ContentLines.escape(value)}")
            }
            card.addresses.forEach { (type, value) ->
                // Preserve a single ADR value with the full unstructured
                // formatted address in position 2 (street).
                writeLine(this, "ADR;TYPE=${type.uppercase()}:;;${ContentLines.escape(value)};;;;")
            }

            if (!card.organization.isNullOrBlank()) {
                writeLine(this, "ORG:${ContentLines.escape(card.organization)}")
            }
            if (!card.title.isNullOrBlank()) {
                writeLine(this, "TITLE:${ContentLines.escape(card.title)}")
            }
            if (!card.birthday.isNullOrBlank()) {
                // Unlike the other values, the birthday is written as stored, without escaping.
                writeLine(this, "BDAY:${card.birthday}")
            }
            card.urls.forEach { writeLine(this, "URL:${ContentLines.escape(it)}") }
            if (!card.note.isNullOrBlank()) {
                writeLine(this, "NOTE:${ContentLines.escape(card.note)}")
            }

            writeLine(this, "END:VCARD")
        }
    }

    private fun writeLine(sink: StringBuilder, line: String) {
        ContentLines.fold(line, sink)
    }

    /** Count BEGIN:VCARD markers in [text]. */
    fun countCards(text: String): Int {
        // Case-insensitive multiline matching counts one per line, and the trailing \s* lets
        // "begin:vcard\r" still match.
        val regex = Regex("(?im)^BEGIN:VCARD\\s*$")
        return regex.findAll(text).count()
    }
}
