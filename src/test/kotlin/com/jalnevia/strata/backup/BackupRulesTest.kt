/*
 * Checks pure text rules: IcsWriter dates for timed and all-day events, WhatsAppPreset tree uris
 * and photo skip prefixes, MediaFolders matching and candidates, and WebDavRepoStorage's
 * multistatus parsing.
 */
package com.jalnevia.strata.backup

import com.jalnevia.strata.backup.sets.CalendarEvent
import com.jalnevia.strata.backup.sets.IcsWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The text rules the backup jobs rest on: calendar dates, WhatsApp folders, photo folders and WebDAV listings. */
class BackupRulesTest {

    @Test
    fun calendarExportWritesIcsDatesAndSplitsDateLists() {
        // 1_709_288_100_000 ms is 2024-03-01T10:15Z, and the end is an hour later. The RDATE field
        // holds two comma-joined dates that must come out as two RDATE lines.
        val timed = CalendarEvent("u1", "Call", null, null, 1_709_288_100_000, 1_709_291_700_000, null, false, "UTC",
            null, "20240302T101500Z,20240303T101500Z", null, null, null)
        // Runs from 2024-03-01T00:00Z for 172_800_000 ms, which is two days, so DTEND is the
        // exclusive date 20240303.
        val allDay = CalendarEvent("u2", "Trip", null, null, 1_709_251_200_000, 1_709_424_000_000, null, true, "UTC",
            null, null, null, null, null)
        // nowMs = 0 pins DTSTAMP to the epoch.
        val ics = IcsWriter.write(listOf(timed, allDay), nowMs = 0)
        // Each expected line must appear with its CRLF ending, so a mere prefix of a longer line
        // does not match.
        for (line in listOf(
            "DTSTAMP:19700101T000000Z", "DTSTART:20240301T101500Z", "DTEND:20240301T111500Z",
            "RDATE:20240302T101500Z", "RDATE:20240303T101500Z",
            "DTSTART;VALUE=DATE:20240301", "DTEND;VALUE=DATE:20240303",
        )) assertTrue(line, ics.contains("$line\r\n"))
    }

    @Test
    fun whatsAppFoldersAreFoundFromTheirPickedTrees() {
        val uri = WhatsAppPreset.initialUri(WhatsAppPreset.WHATSAPP)
        // The tree uri percent-encodes the colon and slashes of the primary path, and
        // primaryPathOfTree decodes them back.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp", uri)
        assertEquals("Android/media/com.whatsapp/WhatsApp", WhatsAppPreset.primaryPathOfTree(uri))
        val folder = FolderSetConfig("WhatsApp", uri)
        val skip = WhatsAppPreset.photoSkipPrefixes(listOf(folder), setOf(folder.set))
        // The skip prefix is the package folder, one level above the picked WhatsApp folder, so
        // paths under it are skipped from photos.
        assertEquals(listOf("Android/media/com.whatsapp/"), skip)
        assertTrue(WhatsAppPreset.skipsPhoto("/Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images", skip))
    }

    @Test
    fun photoFoldersMatchAndOfferTheirFirstTwoLevels() {
        // A leading slash on the path does not stop the match against "DCIM/".
        assertTrue(MediaFolders.includes("/DCIM/Camera/", listOf("DCIM/")))
        val offered = MediaFolders.candidates(listOf("/Pictures/Holiday/2024/"), null)
        // A nested path offers its first two levels as folder choices.
        assertTrue(offered.containsAll(listOf("Pictures/", "Pictures/Holiday/")))
    }

    @Test
    fun webDavListingReadsNamesSizesAndDates() {
        val body = """<?xml version="1.0" encoding="utf-8"?>
            <D:multistatus xmlns:D="DAV:">
            <D:response><D:href>/dav/StrataBackup/blocks/</D:href><D:propstat><D:prop><D:resourcetype><D:collection/></D:resourcetype></D:prop></D:propstat></D:response>
            <D:response><D:href>/dav/StrataBackup/blocks/a+b%20c.bin</D:href><D:propstat><D:prop><D:resourcetype/>
            <D:getcontentlength>42</D:getcontentlength><D:getlastmodified>Fri, 01 Mar 2024 10:15:00 GMT</D:getlastmodified></D:prop></D:propstat></D:response>
            </D:multistatus>"""
        // The first response is the listed collection itself and is left out. The file's href
        // decodes %20 to a space and keeps the +, and the date becomes 1_709_288_100_000 ms.
        val files = WebDavRepoStorage.parseMultistatus(body, "/dav/StrataBackup/blocks/")
        assertEquals(listOf(RepoFile("a+b c.bin", false, 42, 1_709_288_100_000)), files)
    }
}
