/*
 * Runs the contacts and calendar sync adapters through onPerformSync against a StubServer. A
 * PimClient sends the same session's bearer token and writes to the server directly, acting as a
 * second device. Each test must call start first: it installs the host providers, starts the
 * server, logs in and makes the account that every helper and lazy value below uses. Results are
 * checked on both sides, with phoneNames and provider queries for the phone and with changes plus
 * fetch for the server.
 */
package com.jalnevia.strata.account

import android.accounts.Account
import android.content.ContentUris
import android.content.ContentValues
import android.content.SyncResult
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import com.jalnevia.strata.account.pim.IcsCodec
import com.jalnevia.strata.account.pim.PimClient
import com.jalnevia.strata.account.pim.VcardCodec
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.data.LoginRequest
import com.jalnevia.strata.data.SessionBundle
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.hoststubs.HostProviders
import com.jalnevia.strata.testing.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Strata account's contacts and calendar sync, run as the sync framework runs it (the adapters'
 * onPerformSync over the phone's providers) against the stand-in server, with a second device
 * writing to the same server through PimClient.
 */
@RunWith(RobolectricTestRunner::class)
class PimSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver
    /**
     * These are set only by start. The After method closes server, so a test that never calls
     * start would fail there on an uninitialised lateinit.
     */
    private lateinit var server: StubServer
    private lateinit var session: SessionBundle
    private lateinit var account: Account

    private fun start(vararg options: String) {
        HostProviders.install(context)
        server = StubServer("ann:pw", options = options.toList())
        val settings = AppSettings(context).apply { serverUrl = server.baseUrl }
        session = runBlocking { StrataRepository(context).login(settings.serverUrl, LoginRequest("ann", "pw", "password")) }
        account = StrataAccounts.ensureAccount(context, session)!!
    }

    @After
    fun stop() = server.close()

    /** Another device of the same user, writing to the server directly. */
    private val other by lazy {
        // Every request carries the session's access token as a bearer header, so this client acts
        // as the same user without a second login.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer ${session.accessToken}").build())
        }.build()
        PimClient(client, server.baseUrl)
    }
    /**
     * These lookups are lazy, so they run after start has logged in. single fails the test unless
     * the server offers exactly one address book, and one calendar below.
     */
    private val book by lazy { other.collections().single { it.isAddressBook }.collectionId }
    private val calendar by lazy { other.collections().single { it.isCalendar }.collectionId }

    /**
     * Runs the adapter once, as the sync framework would, over a provider client that is closed
     * afterwards. It then asserts no error and returns the SyncResult, so conflict counts can
     * still be read.
     */
    private fun syncContacts() = SyncResult().also { result ->
        resolver.acquireContentProviderClient(ContactsContract.AUTHORITY)!!.use {
            ContactsSyncAdapter(context).onPerformSync(account, Bundle(), ContactsContract.AUTHORITY, it, result)
        }
        assertOk(result)
    }

    private fun syncCalendar() = SyncResult().also { result ->
        resolver.acquireContentProviderClient(CalendarContract.AUTHORITY)!!.use {
            CalendarSyncAdapter(context).onPerformSync(account, Bundle(), CalendarContract.AUTHORITY, it, result)
        }
        assertOk(result)
    }

    /** No failure: a conflict is not one (SyncResult counts it as a hard error). */
    private fun assertOk(result: SyncResult) = with(result.stats) {
        // Conflicts are left out of this sum because the conflict test expects one while still
        // passing through assertOk.
        assertTrue(result.toString(), numAuthExceptions + numIoExceptions + numSkippedEntries == 0L && !result.databaseError)
    }

    /** A contact as the phone's contacts app saves it: in [owner], or phone-only when null. */
    private fun addPhoneContact(name: String, owner: Account?, phone: String? = null, email: String? = null): Long {
        // A null owner stores a null account name and type, which is how phone-only contacts look
        // and what phoneNames(null) selects.
        val raw = resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            put(RawContacts.ACCOUNT_NAME, owner?.name)
            put(RawContacts.ACCOUNT_TYPE, owner?.type)
        })!!
        val id = ContentUris.parseId(raw)
        fun row(mime: String, vararg values: Pair<String, Any>) = resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, id)
            put(Data.MIMETYPE, mime)
            // Every value is stored as text, including the Phone.TYPE_MOBILE and Email.TYPE_HOME
            // constants, which are ints.
            values.forEach { (k, v) -> put(k, v.toString()) }
        })
        row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to name)
        phone?.let { row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to it, Phone.TYPE to Phone.TYPE_MOBILE) }
        email?.let { row(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to it, Email.TYPE to Email.TYPE_HOME) }
        return id
    }

    /** The display names of the account's live contacts on the phone. */
    private fun phoneNames(owner: Account? = account): Set<String> = resolver.query(
        RawContacts.CONTENT_URI, arrayOf("display_name"),
        "${RawContacts.DELETED} = 0 AND " + if (owner == null) "${RawContacts.ACCOUNT_NAME} IS NULL" else "${RawContacts.ACCOUNT_NAME} = '${owner.name}'",
        null, null,
    )!!.use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * A null sync token lists every name in the book, and all of them are fetched in one call. The
     * !! makes any card that fails to parse fail the test.
     */
    private fun serverContacts() = other.changes(book, null).changes.map { it.name }
        .let { names -> other.fetch(book, names).resources.map { VcardCodec.parse(it.body)!! } }

    /**
     * Builds a minimal vCard 4.0 with CRLF line ends, holding only a uid, a full name and one work
     * phone.
     */
    private fun vcard(uid: String, fn: String, tel: String) =
        "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:$uid\r\nFN:$fn\r\nTEL;TYPE=work:$tel\r\nEND:VCARD\r\n"

    @Test
    fun contactsTravelBothWays() {
        start()
        // One contact is made on the phone inside the account and one is put on the server by the
        // other device, so a single sync must move each to the other side.
        addPhoneContact("Ada Lovelace", account, phone = "+44 20 7946 0000")
        other.put(book, "grace.vcf", vcard("grace", "Grace Hopper", "+1 555 0100"), PimClient.VCARD, null, true)

        syncContacts()

        val ada = serverContacts().single { it.formattedName == "Ada Lovelace" }
        // The phone's number must reach the server unchanged, and the server's card must appear on
        // the phone as a live contact.
        assertEquals("+44 20 7946 0000", ada.phones.single().value)
        assertEquals(setOf("Ada Lovelace", "Grace Hopper"), phoneNames())
    }

    @Test
    fun eventsTravelBothWays() {
        start()
        syncCalendar() // makes the account's calendar on the phone
        val calendarId = resolver.query(Calendars.CONTENT_URI, arrayOf(Calendars._ID), "${Calendars.ACCOUNT_NAME} = ?", arrayOf(account.name), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        resolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, calendarId)
            put(Events.TITLE, "Dentist")
            put(Events.DTSTART, 1_717_236_000_000L) // 2024-06-01 10:00 UTC
            put(Events.DTEND, 1_717_239_600_000L)
            // A named zone is set so the test can check that it reaches the server as the event's
            // time zone.
            put(Events.EVENT_TIMEZONE, "Europe/Berlin")
        })
        other.put(
            calendar, "standup.ics",
            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:standup\r\nDTSTAMP:20240501T080000Z\r\n" +
                "DTSTART:20240603T073000Z\r\nDTEND:20240603T074500Z\r\nSUMMARY:Stand-up\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
            PimClient.CALENDAR, null, true,
        )

        syncCalendar()

        val names = other.changes(calendar, null).changes.map { it.name }
        val dentist = other.fetch(calendar, names).resources.map { IcsCodec.parse(it.body)!! }.single { it.title == "Dentist" }
        // The phone event's start arrives as the same epoch milliseconds, and its zone is
        // unchanged.
        assertEquals(1_717_236_000_000L, dentist.startMs)
        assertEquals("Europe/Berlin", dentist.timeZone)
        val phone = resolver.query(Events.CONTENT_URI, arrayOf(Events.TITLE, Events.DTSTART), "${Events.CALENDAR_ID} = ?", arrayOf("$calendarId"), Events.DTSTART)!!
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getLong(1)) } }
        // Rows come sorted by DTSTART. The server event's UTC start lands 163_800_000 ms (45.5
        // hours) after the phone event's start, so it comes second at 1_717_399_800_000.
        assertEquals(listOf("Dentist" to 1_717_236_000_000L, "Stand-up" to 1_717_399_800_000L), phone)
    }

    @Test
    fun aCardHoldingAnotherCardKeepsItsOwnName() {
        start()
        // The AGENT property carries a whole nested vCard with its own UID and FN. The sync must
        // keep the outer card's FN, so only the outer name may show on the phone.
        other.put(
            book, "ada.vcf",
            "BEGIN:VCARD\r\nVERSION:3.0\r\nAGENT:\r\nBEGIN:VCARD\r\nVERSION:3.0\r\nUID:bob\r\nFN:Bob Assistant\r\nEND:VCARD\r\n" +
                "UID:ada\r\nFN:Ada Lovelace\r\nEND:VCARD\r\n",
            PimClient.VCARD, null, true,
        )

        syncContacts()

        assertEquals(setOf("Ada Lovelace"), phoneNames())
    }

    @Test
    fun anEditOnBothSidesKeepsBothAsAConflictCopy() {
        start()
        val ada = addPhoneContact("Ada Lovelace", account, phone = "+44 20 7946 0000")
        syncContacts()
        // After the first sync the server holds exactly one card, the one made on the phone. Its
        // etag marks the version both later edits start from.
        val held = other.get(book, other.changes(book, null).changes.single().name)!!
        // Renamed on the phone and, differently, on the other device.
        resolver.update(Data.CONTENT_URI, ContentValues().apply { put(StructuredName.DISPLAY_NAME, "Ada King") },
            "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?", arrayOf("$ada", StructuredName.CONTENT_ITEM_TYPE))
        // The other device writes its rename against that etag, while the phone's rename of the
        // same contact is still unsynced.
        other.put(book, held.name, held.body.replace("FN:Ada Lovelace", "FN:Countess Lovelace"), PimClient.VCARD, held.etag, false)

        val result = syncContacts()

        // Exactly one conflict is counted. Both sides still end with the server's rename plus the
        // phone's rename kept as a copy with the conflict suffix.
        assertEquals(1L, result.stats.numConflictDetectedExceptions)
        assertEquals(setOf("Countess Lovelace", "Ada King (conflict)"), serverContacts().map { it.formattedName }.toSet())
        assertEquals(setOf("Countess Lovelace", "Ada King (conflict)"), phoneNames())
    }

    @Test
    fun anExpiredSyncTokenListsEverythingAgain() {
        start("--pim-tombstones", "0") // the server forgets each deletion at once
        other.put(book, "grace.vcf", vcard("grace", "Grace Hopper", "+1 555 0100"), PimClient.VCARD, null, true)
        syncContacts()
        // The card is deleted after the first sync, and no tombstone is kept, so no change list
        // from that sync's point can name it.
        other.delete(book, "grace.vcf", null)
        other.put(book, "linus.vcf", vcard("linus", "Linus Pauling", "+1 555 0199"), PimClient.VCARD, null, true)

        syncContacts()

        // Only a full listing can tell the phone that Grace is gone.
        assertEquals(setOf("Linus Pauling"), phoneNames())
    }

    @Test
    fun migrationCopiesPhoneContactsAndRestoredEventsIntoTheAccountThenDeletesTheOriginals() {
        start()
        addPhoneContact("Grace Hopper", account, email = "grace@example.org")
        // The name's case and a leading space in the email differ from the account contact, yet it
        // must count as a duplicate. The later check finds it still on the phone after the
        // originals are deleted.
        addPhoneContact("grace hopper", null, email = " Grace@Example.org") // already in the account
        val linus = addPhoneContact("Linus Pauling", null, phone = "+1 555 0199")
        syncCalendar()
        // This local calendar and its one event are what the expected counts pick up besides the
        // contacts.
        val restored = ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
            put(Calendars.ACCOUNT_NAME, "Phone")
            put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(Calendars.NAME, "Restored (Strata)")
        })!!)
        resolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, restored)
            put(Events.TITLE, "Old birthday party")
            put(Events.DTSTART, 1_500_000_000_000L)
            put(Events.DTEND, 1_500_003_600_000L)
        })

        val migration = ContactsMigration(context, account)
        val result = migration.run()

        // The last field lists the raw contact ids that were copied. Only the phone-only contact
        // with a phone number is in it, and deleteOriginals takes that list.
        assertEquals(MigrationResult(1, 1, 1, 0, listOf(linus)), result)
        assertEquals(1, migration.deleteOriginals(result.copiedRawContactIds))
        // Deleting that one original leaves only the duplicate among the phone-only contacts.
        assertEquals(setOf("grace hopper"), phoneNames(null))
        // A second run finds the restored event, which has no uid of its own, already copied.
        assertEquals(MigrationResult(0, 1, 0, 1, emptyList()), migration.run())
        // The copied contact now belongs to the account, so the next contact sync uploads it with
        // its number.
        syncContacts()
        assertTrue(serverContacts().any { it.formattedName == "Linus Pauling" && it.phones.single().value == "+1 555 0199" })
    }
}
