/*
 * Plain JUnit tests of the rules behind restores: CallLogMerge parsing and planning,
 * MediaPathMapper, RestoreFlow with its RestoreCheckpoint file, CalendarMerge over IcsReader,
 * ArchiveViewer, AppsReinstall, SpacePolicy and RestrictedSettings. Each test feeds literal JSON,
 * ICS lines or values into these functions and checks the plans, targets or decisions they return.
 * Only the checkpoint test writes to disk, and it does so in a fresh temporary directory.
 */
package com.jalnevia.strata.restore

import android.provider.CalendarContract
import com.google.gson.JsonObject
import com.jalnevia.strata.backup.BackupEntry
import com.jalnevia.strata.backup.SpaceItem
import com.jalnevia.strata.backup.SpacePolicy
import com.jalnevia.strata.backup.SpaceSettings
import com.jalnevia.strata.nativebridge.CallEntry
import com.jalnevia.strata.nativebridge.CallLogMerge
import com.jalnevia.strata.nativebridge.DenialCause
import com.jalnevia.strata.nativebridge.InstallSource
import com.jalnevia.strata.nativebridge.RestrictedSettings
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules restores rest on: the call log merge, where media goes back, the flow and its checkpoint, calendar events, archives, free-up picks and SMS diagnosis. */
class RestoreRulesTest {

    @Test
    fun callLogRestoreSkipsCallsAlreadyThereAndRepeatsInTheArchive() {
        // Five items. The second repeats the first with the spaces removed from the number and a
        // date 500 ms later. The third is already in the log. The fourth has a type the merge does
        // not support, and the fifth has no date.
        val calls = CallLogMerge.parse(
            """{"format":"strata-calls","items":[
            {"number":"+44 20 7946 0000","date":1709288100400,"duration_s":65,"type":1,"name":"Ada"},
            {"number":"+442079460000","date":1709288100900,"duration_s":65,"type":1},
            {"number":"+1 555 0100","date":1709300000000,"duration_s":0,"type":3},
            {"number":"+1 555 0199","date":1709300500000,"duration_s":3,"type":42},
            {"number":"+1 555 0142","duration_s":3,"type":2}]}""",
        )
        // The undated fifth item is dropped while parsing, which leaves four. One insert, two
        // skips and one unsupported call account for all four.
        assertEquals(4, calls.size)
        // The log's key is built from a differently written number and a date 999 ms later, yet it
        // must match the third archived call. Each matched pair falls within the same whole
        // second.
        val inTheLog = setOf(CallLogMerge.key(CallEntry("(1) 555-0100", 1_709_300_000_999, 0, 3, null)))

        val plan = CallLogMerge.plan(calls, inTheLog)
        assertEquals(listOf(1_709_288_100_400L), plan.inserts.map { it.dateMs })
        assertEquals(2, plan.skipped)
        assertEquals(1, plan.unsupported)
        // The values to insert hold the duration as a Long, new as 0, is_read as 1, and the name
        // from the archive.
        assertEquals(
            mapOf("number" to "+44 20 7946 0000", "date" to 1_709_288_100_400L, "duration" to 65L, "type" to 1, "new" to 0, "is_read" to 1, "name" to "Ada"),
            CallLogMerge.values(plan.inserts.single()),
        )
    }

    @Test
    fun mediaGoesBackUnderItsKnownRootOrUnderRestored() {
        // Each case reduces the target to its collection and relative path. The lookup knows one
        // package and gives its folder name; it returns null for every other package.
        fun target(path: String, mime: String = "image/jpeg", sdk: Int = 34) =
            MediaPathMapper.map(path, "x", mime, null, null, sdk) { if (it == "com.whatsapp") "WhatsApp" else null }
                .let { "${it.collection} ${it.relativePath}" }
        assertEquals("IMAGES DCIM/Camera/", target("dcim/Camera"))
        // Dot segments and the trailing slash are dropped and the root folder's case is
        // normalised, so this gives the same target as the line above.
        assertEquals("IMAGES DCIM/Camera/", target("../DCIM/./Camera/"))
        assertEquals("IMAGES Pictures/", target(""))
        // An unknown top folder goes under Pictures/Restored/ with its own path kept.
        assertEquals("IMAGES Pictures/Restored/Telegram/Images/", target("Telegram/Images"))
        assertEquals("VIDEO Pictures/WhatsApp/Media/", target("Android/media/com.whatsapp/Media", "video/mp4"))
        // An app media folder under Android/media uses the lookup's name when there is one;
        // otherwise the package name goes under the collection's root.
        assertEquals("AUDIO Music/org.example/Notes/", target("Android/media/org.example/Notes", "audio/ogg"))
        assertEquals("DOWNLOADS Download/Docs/", target("download/Docs", "application/pdf"))
        // The same recording path maps to Recordings/ at SDK 31 but falls back under
        // Music/Restored/ at SDK 30.
        assertEquals("AUDIO Recordings/Calls/", target("Recordings/Calls", "audio/mp4", sdk = 31))
        assertEquals("AUDIO Music/Restored/Recordings/Calls/", target("Recordings/Calls", "audio/mp4", sdk = 30))

        val entry = BackupEntry("photos", "Camera/a.jpg", 10, 1_700_000_000.5, "", emptyList(), "image/jpeg")
        // With no recorded attributes, the entry's time of 1_700_000_000.5 seconds becomes
        // 1_700_000_000_500 ms, and the folder goes under Pictures/Restored/.
        assertEquals(MediaTarget(MediaCollection.IMAGES, "Pictures/Restored/Camera/", "a.jpg", 1_700_000_000_500), MediaPathMapper.forEntry(entry, 34) { null })
        // Recorded relative_path and date_taken attributes take precedence over the entry's own
        // path and time.
        val recorded = entry.copy(attrs = JsonObject().apply { addProperty("relative_path", "DCIM/Camera/"); addProperty("date_taken", 1_600_000_000_000) })
        assertEquals(MediaTarget(MediaCollection.IMAGES, "DCIM/Camera/", "a.jpg", 1_600_000_000_000), MediaPathMapper.forEntry(recorded, 34) { null })
    }

    @Test
    fun aFailedEntryStaysOffTheCheckpointSoTheNextRunTriesItAgain() = runBlocking<Unit> {
        fun entry(set: String, path: String, taken: Long? = null) = BackupEntry(set, path, 100, 0.0, "", emptyList(),
            attrs = taken?.let { JsonObject().apply { addProperty("date_taken", it) } })
        // Each entry is 100 bytes. The first run is expected to write the contacts entry first and
        // the newer photo before the older one, while the calls entry throws.
        val entries = listOf(entry("photos", "old.jpg", 1), entry("calls", "calls.json"), entry("photos", "new.jpg", 2), entry("contacts", "contacts.vcf"))
        val checkpoint = RestoreCheckpoint(File(Files.createTempDirectory("restore").toFile(), "checkpoint.jsonl"))
        val written = mutableListOf<String>()

        val first = RestoreFlow(checkpoint).run(entries, { e, _ ->
            if (e.set == "calls") throw IOException("No room")
            written += e.path
            EntryOutcome.RESTORED
        })
        assertEquals(listOf("contacts.vcf", "new.jpg", "old.jpg"), written)
        assertEquals(3, first.restored)
        // Only the three entries that were restored are kept on the checkpoint; the failed one is
        // left off.
        assertEquals(listOf("calls.json"), first.errors.map { it.path })

        written.clear()
        val frames = mutableListOf<FlowProgress>()
        // The second run reads the same checkpoint file, so only the failed entry reaches the
        // callback, which this time reports SKIPPED.
        val second = RestoreFlow(checkpoint).run(entries, { e, _ -> written += e.path; EntryOutcome.SKIPPED }, frames::add)
        assertEquals(listOf("calls.json"), written)
        assertEquals(FlowResult(0, 1, 3, emptyList()), second)
        // The last frame counts all four entries and all 400 bytes. Its sets field is taken from
        // the frame itself, so only the counts are compared.
        assertEquals(FlowProgress(4, 4, 400, 400, null, null, frames.last().sets), frames.last())
    }

    @Test
    fun calendarRestoreSkipsKnownUidsAndGivesRepeatingEventsADuration() {
        // Three events: a timed event that repeats daily, an all-day event given with VALUE=DATE,
        // and one whose UID the calendar already holds.
        val ics = listOf(
            "BEGIN:VCALENDAR", "BEGIN:VEVENT", "UID:a", "SUMMARY:Standup", "DTSTART:20240301T091500Z", "DTEND:20240301T093000Z",
            "RRULE:FREQ=DAILY", "END:VEVENT", "BEGIN:VEVENT", "UID:b", "SUMMARY:Trip", "DTSTART;VALUE=DATE:20240301",
            "DTEND;VALUE=DATE:20240303", "END:VEVENT", "BEGIN:VEVENT", "UID:c", "DTSTART:20240305T100000Z", "END:VEVENT", "END:VCALENDAR",
        ).joinToString("\r\n")
        val plan = CalendarMerge.plan(IcsReader.read(ics), existingUids = setOf("c"), calendarId = 7)
        assertEquals(1, plan.skipped)
        val (standup, trip) = plan.inserts
        // A repeating event gets a duration in place of an end. From 09:15 to 09:30 is 900
        // seconds, written as P900S.
        assertEquals("P900S", standup[CalendarContract.Events.DURATION])
        assertFalse(standup.containsKey(CalendarContract.Events.DTEND))
        assertEquals("FREQ=DAILY", standup[CalendarContract.Events.RRULE])
        // The all-day event keeps an end, at UTC midnight of its DTEND day in ms (a whole multiple
        // of 86_400_000). The repeating event has no end.
        assertEquals(1_709_424_000_000L, trip[CalendarContract.Events.DTEND])
        assertEquals(1, trip[CalendarContract.Events.ALL_DAY])
        assertEquals("b", trip[CalendarContract.Events.UID_2445])
        assertEquals(7L, trip[CalendarContract.Events.CALENDAR_ID])
    }

    @Test
    fun archivesReadBackAsThreadsCallsAndAppsToReinstall() {
        val threads = ArchiveViewer.threads(
            """{"items":[{"address":"+1 555","date":30,"body":"late","type":1,"thread_id":"0"},
            {"address":"Bob","date":10,"body":"hi","type":2,"thread_id":"7"},{"address":"Bob","date":20,"body":"yo","type":1,"thread_id":"7"}]}""",
        )
        // Messages with thread_id "0" are grouped by address under an "addr:" id, and in this case
        // that newer thread is listed first.
        assertEquals(listOf("addr:+1 555", "7"), threads.map { it.threadId })
        // Within a thread, messages run from oldest to newest, and type 2 counts as outgoing.
        assertEquals(listOf(true, false), threads[1].messages.map { it.outgoing })
        val calls = ArchiveViewer.calls("""{"items":[{"number":"1","date":5,"duration_s":9,"type":3},{"number":"2","date":8,"type":7}]}""")
        // Calls come newest first. A missing duration reads as 0, type 3 is MISSED, and an unknown
        // type becomes OTHER.
        assertEquals(listOf(CallRow("2", null, 8, 0, CallKind.OTHER), CallRow("1", null, 5, 9, CallKind.MISSED)), calls)

        // Of the four backed-up apps, the one already installed and the app's own package are left
        // out.
        val apps = AppsReinstall.missing(
            """{"items":[{"package":"org.maps","label":"maps","installer":"com.sec.android.app.samsungapps"},
            {"package":"com.chat","label":"Chat","installer":"com.android.vending"},{"package":"com.here"},{"package":"com.jalnevia.strata"}]}""",
            installed = setOf("com.here"), ownPackage = "com.jalnevia.strata",
        )
        // Each remaining app gets a store link chosen from its recorded installer.
        assertEquals(listOf("market://details?id=com.chat", "samsungapps://ProductDetail/org.maps"), apps.map { it.storeUri })
    }

    @Test
    fun freeUpLeavesFavouritesRecentPhotosAndKeptFoldersAndNeedsARecentBackup() {
        // Times are in ms. An item taken 40 days ago is outside the 30-day window, so by age alone
        // it may be left.
        val now = 1_710_000_000_000
        val day = 86_400_000L
        val old = SpaceItem(100, now - 40 * day, 0, "DCIM/Camera/", false)
        // The kept folder is given with spaces and slashes around it. Its key must match a path
        // inside that folder, but not a longer folder name that starts with the same letters.
        val settings = SpaceSettings(keepRecentDays = 30, keptFolders = setOf(SpacePolicy.folderKey(" /WhatsApp ")))
        assertTrue(SpacePolicy.mayLeave(old, settings, now))
        assertFalse(SpacePolicy.mayLeave(old.copy(isFavorite = true), settings, now))
        assertFalse(SpacePolicy.mayLeave(old.copy(takenMs = now - 10 * day), settings, now))
        assertFalse(SpacePolicy.mayLeave(old.copy(relativePath = "WhatsApp/Media/"), settings, now))
        assertTrue(SpacePolicy.mayLeave(old.copy(relativePath = "WhatsAppX/"), settings, now))

        // Against this now, the later stamp counts as current and the one two days earlier does
        // not. Text that is not a timestamp is not current.
        assertTrue(SpacePolicy.backupIsCurrent("2024-03-03T16:00:00Z", now))
        assertFalse(SpacePolicy.backupIsCurrent("2024-03-01T16:00:00Z", now))
        assertFalse(SpacePolicy.backupIsCurrent("yesterday", now))

        val items = listOf(old.copy(size = 50, takenMs = 3), old.copy(size = 70, takenMs = 1), old.copy(size = 90, takenMs = 2))
        // Items are picked oldest first until 100 is reached. 70 (taken at 1) plus 90 (taken at 2)
        // makes 160, so the item taken at 3 is left.
        assertEquals(listOf(70L, 90L), SpacePolicy.pick(items, 100) { it }.map { it.size })
    }

    @Test
    fun smsRefusedOnAndroid13FromAnUnknownSourceIsARestrictedSetting() {
        fun diagnose(sdk: Int, installer: String?, rationale: Boolean = false, asked: Boolean = true) =
            RestrictedSettings.diagnosePermission(sdk, RestrictedSettings.READ_SMS, false, rationale, asked, InstallSource(installer, null))
        // No installer on SDK 33 is read as an unknown source, so the refusal is a restricted
        // setting. That also holds for a non-store installer on SDK 34, even when the permission
        // was never asked for.
        assertEquals(DenialCause.RESTRICTED_SETTING, diagnose(33, null))
        assertEquals(DenialCause.RESTRICTED_SETTING, diagnose(34, "org.fdroid.fdroid", asked = false))
        // A store installer on SDK 33, or any source on SDK 32, gives a permanent denial instead,
        // and a shown rationale gives a plain denial.
        assertEquals(DenialCause.DENIED_PERMANENTLY, diagnose(33, "com.android.vending"))
        assertEquals(DenialCause.DENIED_PERMANENTLY, diagnose(32, null))
        assertEquals(DenialCause.DENIED, diagnose(33, null, rationale = true))
        // The role check reaches the same restricted-setting result for an unknown source on SDK
        // 33.
        assertEquals(DenialCause.RESTRICTED_SETTING, RestrictedSettings.diagnoseRole(33, false, InstallSource(null, null)))
    }
}
