/*
 * Exercises the pure rules under the contacts and calendar sync without providers. These are the
 * IcsCodec and VcardCodec round trips, PimMerge three-way merges of contacts and events,
 * MigrationPlanner's duplicate skipping against LocalContactRows, and PimNames resource names.
 * Inputs are built inline, and round trips compare whole data-class values.
 */
package com.jalnevia.strata.account.pim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

/** The codec and merge rules the contacts and calendar sync rests on. */
class PimRulesTest {

    /**
     * Wraps the given VEVENT property lines in a minimal VCALENDAR joined with CRLF, the ICS line
     * separator.
     */
    private fun ics(vararg event: String) =
        (listOf("BEGIN:VCALENDAR", "VERSION:2.0", "BEGIN:VEVENT") + event + listOf("END:VEVENT", "END:VCALENDAR"))
            .joinToString("\r\n")

    @Test
    fun icsKeepsDatesAndZonesThroughAWriteAndARead() {
        // 1_717_200_000_000 ms is 2024-06-01T00:00Z, and its end is a day later, hence
        // DATE:20240601. The other two start at 10:00Z, which is 12:00 in Berlin at its summer
        // offset of +2.
        val allDay = PimEvent("a", startMs = 1_717_200_000_000L, endMs = 1_717_286_400_000L, allDay = true, timeZone = "UTC")
        val zoned = PimEvent("z", startMs = 1_717_236_000_000L, endMs = 1_717_239_600_000L, timeZone = "Europe/Berlin")
        val inUtc = PimEvent("u", startMs = 1_717_236_000_000L, timeZone = "UTC", duration = "PT1H")

        // A fixed nowMs pins DTSTAMP, so the written text is the same on every run.
        val written = listOf(allDay, zoned, inUtc).map { IcsCodec.write(it, nowMs = 1_717_236_000_000L) }

        assertTrue(written[0], "DTSTART;VALUE=DATE:20240601\r\n" in written[0])
        assertTrue(written[1], "DTSTART;TZID=Europe/Berlin:20240601T120000\r\n" in written[1])
        assertTrue(written[2], "DTSTART:20240601T100000Z\r\nDURATION:PT1H\r\n" in written[2])
        assertTrue(written[2], "DTSTAMP:20240601T100000Z\r\n" in written[2])
        // Read in another default zone: only floating times would move.
        val read = written.map { IcsCodec.parse(it, TimeZone.getTimeZone("America/New_York"))!! }
        // extraLines is cleared so the comparison covers only the modelled fields.
        assertEquals(listOf(allDay, zoned, inUtc), read.map { it.copy(extraLines = emptyList()) })
        // A floating time is the reader's own zone; a Z time is UTC.
        assertEquals("Asia/Tokyo", IcsCodec.parse(ics("UID:x", "DTSTART:20240601T100000"), TimeZone.getTimeZone("Asia/Tokyo"))!!.timeZone)
        // A VEVENT with no UID parses to null.
        assertNull(IcsCodec.parse(ics("DTSTART:20240601T100000Z")))
    }

    @Test
    fun icsKeepsRepeatedDatesTimeZonesAndOverridesAsTheirOwnLines() {
        val text = listOf(
            "BEGIN:VCALENDAR", "VERSION:2.0",
            "BEGIN:VTIMEZONE", "TZID:Europe/Berlin", "BEGIN:STANDARD", "DTSTART:19701025T030000", "TZOFFSETFROM:+0200",
            "TZOFFSETTO:+0100", "END:STANDARD", "END:VTIMEZONE",
            "BEGIN:VEVENT", "UID:weekly", "DTSTART;TZID=Europe/Berlin:20240603T090000", "DURATION:PT30M", "RRULE:FREQ=WEEKLY",
            "EXDATE;TZID=Europe/Berlin:20240610T090000,20240617T090000", "EXDATE:20240624T070000Z",
            "BEGIN:VALARM", "ACTION:DISPLAY", "TRIGGER:-PT5M", "END:VALARM", "END:VEVENT",
            "BEGIN:VEVENT", "UID:weekly", "RECURRENCE-ID;TZID=Europe/Berlin:20240701T090000",
            "DTSTART;TZID=Europe/Berlin:20240701T100000", "DURATION:PT30M", "SUMMARY:Moved", "END:VEVENT",
            "END:VCALENDAR",
        ).joinToString("\r\n")

        val event = IcsCodec.parse(text)!!
        // Each EXDATE line is kept as its own entry, joined by a newline. A TZID comes first, then
        // a semicolon and that line's comma-separated values; a UTC line keeps just its values.
        assertEquals("Europe/Berlin;20240610T090000,20240617T090000\n20240624T070000Z", event.exdate)
        val written = IcsCodec.write(event).split("\r\n")

        assertTrue(written.containsAll(listOf("EXDATE;TZID=Europe/Berlin:20240610T090000,20240617T090000", "EXDATE:20240624T070000Z")))
        // The VTIMEZONE block, with its offsets, is written back ahead of the event's UID.
        assertTrue(written.indexOf("TZOFFSETTO:+0100") in written.indexOf("BEGIN:VTIMEZONE")..<written.indexOf("UID:weekly"))
        // The RECURRENCE-ID override is written after the master event, whose alarm trigger comes
        // first.
        assertTrue(written.indexOf("SUMMARY:Moved") > written.indexOf("TRIGGER:-PT5M"))
        // DURATION is written back as DURATION; no DTEND is derived from it.
        assertFalse(written.any { it.contains("DTEND") })
        // The written text parses back to an event equal to the first parse.
        assertEquals(event, IcsCodec.parse(written.joinToString("\r\n")))
    }

    @Test
    fun vcardReadsFoldedEscapedGroupedAndTypedLinesAndWritesThemBack() {
        // The card covers an escaped comma in FN, a structured N, an item1. group prefix, and a
        // quoted lower-case TYPE. It also has an EMAIL folded onto a line starting with a space,
        // an escaped semicolon inside an ADR part, two ORG parts, an escaped newline in NOTE and
        // an unknown X- property.
        val card = listOf(
            "BEGIN:VCARD", "VERSION:3.0", "UID:urn:uuid:42", "FN:Ada King\\, Countess", "N:King;Ada;Augusta;;",
            "item1.TEL;TYPE=WORK,VOICE:+44 20 7946 0000", "TEL;type=\"cell\":07700 900123",
            "EMAIL;TYPE=INTERNET:ada@exa", " mple.org", "ADR;TYPE=home:;;12 St James\\; Square;London;;SW1Y;UK",
            "ORG:Analytical Engines;Research", "NOTE:line one\\nline two", "X-PET:Cat", "END:VCARD",
        ).joinToString("\r\n")

        val ada = VcardCodec.parse(card)!!

        assertEquals("Ada King, Countess", ada.formattedName)
        assertEquals(listOf("King", "Ada", "Augusta"), listOf(ada.familyName, ada.givenName, ada.middleName))
        // The group prefix is dropped, WORK is taken over VOICE, and the quoted "cell" is
        // unquoted.
        assertEquals(listOf(Typed("work", "+44 20 7946 0000"), Typed("cell", "07700 900123")), ada.phones)
        // The folded line is joined without its leading space, and TYPE=INTERNET maps to "other".
        assertEquals(listOf(Typed("other", "ada@example.org")), ada.emails)
        assertEquals("12 St James; Square", ada.addresses.single().street)
        // The second ORG component is the department.
        assertEquals("Research", ada.department)
        assertEquals("line one\nline two", ada.note)
        // Unknown properties are kept verbatim, so writing the card back keeps them.
        assertEquals(listOf("X-PET:Cat"), ada.extraLines)
        assertEquals(ada, VcardCodec.parse(VcardCodec.write(ada)))
        // A card without a UID parses to null.
        assertNull(VcardCodec.parse("BEGIN:VCARD\r\nFN:No uid\r\nEND:VCARD"))
    }

    @Test
    fun aContactMergeKeepsEachSidesOwnChangesAndFlagsOnlyDivergentOnes() {
        // The phone side changes the note, drops +44 2 and adds +44 3. The server side changes the
        // title and adds +44 4. Neither side touches a field the other changed.
        val base = PimContact("u", "Ada", note = "base", title = "Countess",
            phones = listOf(Typed("cell", "+44 1"), Typed("work", "+44 2")))
        val phone = base.copy(note = "phone", phones = listOf(Typed("cell", "+44 1"), Typed("home", "+44 3")))
        val server = base.copy(title = "Analyst", phones = base.phones + Typed("fax", "+44 4"))

        val clean = PimMerge.contact(base, phone, server)
        assertFalse(clean.conflict)
        assertEquals("phone", clean.merged.note)
        assertEquals("Analyst", clean.merged.title)
        // The number removed on the phone stays removed; those added on either side stay.
        assertEquals(listOf("+44 1", "+44 4", "+44 3"), clean.merged.phones.map { it.value })

        // Both sides setting the note to the same value is no conflict.
        val same = PimMerge.contact(base, phone, server.copy(note = "phone"))
        assertFalse(same.conflict)
        // Two different new notes are a conflict, and the merged note takes the server's value.
        val divergent = PimMerge.contact(base, phone, server.copy(note = "server"))
        assertTrue(divergent.conflict)
        assertEquals("server", divergent.merged.note)
        // Without a base nothing counts as removed, and an empty value is no side's choice.
        val first = PimMerge.contact(null, phone.copy(title = "", note = "base"), server)
        // Without a base the lists are united: the server's +44 1, +44 2 and +44 4, then the
        // phone's +44 3. The phone's empty title does not contest "Analyst", and both notes read
        // "base".
        assertEquals(listOf("+44 1", "+44 2", "+44 4", "+44 3"), first.merged.phones.map { it.value })
        assertFalse(first.conflict)
    }

    @Test
    fun anEventMergeTakesTheTimingFromOneSideWhole() {
        // The phone moves the start and the server moves the end, so the timings diverge. The
        // merge takes the server's event whole, title included, and flags a conflict.
        val base = PimEvent("e", title = "Talk", startMs = 1_000L, endMs = 2_000L)
        val phone = base.copy(startMs = 500L)
        val server = base.copy(endMs = 3_000L, title = "Keynote")

        val merged = PimMerge.event(base, phone, server)

        assertTrue(merged.conflict)
        assertEquals(server, merged.merged)
        // When only the title changed on the server, the phone's timing stays and the server's
        // title is taken.
        assertEquals(phone.copy(title = "Keynote"), PimMerge.event(base, phone, base.copy(title = "Keynote")).merged)
    }

    @Test
    fun migrationSkipsContactsAlreadyThereBySameNumberAddressOrElseName() {
        // Builds a source contact with an empty uid, plus one cell phone or one home email when
        // given.
        fun source(id: Long, name: String, phone: String? = null, email: String? = null) = SourceContact(id, null,
            PimContact("", name, phones = listOfNotNull(phone?.let { Typed("cell", it) }), emails = listOfNotNull(email?.let { Typed("home", it) })))
        val existing = LocalContactRows.existing(listOf(PimContact("x", "Grace  Hopper", phones = listOf(Typed("cell", "+1 (555) 010-0100")))))

        // Contact 1 is skipped because 15550100100 is the digits of +1 (555) 010-0100. Contact 2
        // matches "Grace  Hopper" by name, case and spacing aside. Contact 3 is copied. Contact 4
        // is skipped because its address equals contact 3's apart from case and a trailing space.
        // Contact 5 is copied. Contact 6 is skipped for its empty name.
        val plan = MigrationPlanner.contacts(listOf(
            source(1, "G. Hopper", phone = "15550100100"),
            source(2, " grace hopper "),
            source(3, "Linus", email = "Linus@Example.org"),
            source(4, "L. Pauling", email = "linus@example.org "),
            source(5, "Ada", phone = "12"),
            source(6, ""),
        ), existing)

        assertEquals(listOf(3L, 5L), plan.copies.map { it.rawContactId })
        assertEquals(4, plan.skipped)
    }

    @Test
    fun resourceNamesComeFromTheUidOrItsHash() {
        // Surrounding spaces are trimmed, and the slash and inner space become dashes.
        assertEquals("a-b-c@x.vcf", PimNames.forUid(" a/b c@x ", "vcf"))
        // Leading dashes and trailing dots are stripped, leaving "uid".
        assertEquals("uid.ics", PimNames.forUid("--uid..", "ics"))
        // A non-ASCII uid, one starting with @ and one of 200 characters fall back to the first 40
        // hex characters of the uid's SHA-256.
        assertEquals(PimNames.sha256Hex("é").take(40) + ".ics", PimNames.forUid("é", "ics"))
        assertEquals(PimNames.sha256Hex("@home").take(40) + ".ics", PimNames.forUid("@home", "ics"))
        assertEquals(PimNames.sha256Hex("x".repeat(200)).take(40) + ".vcf", PimNames.forUid("x".repeat(200), "vcf"))
    }
}
