/*
 * Gives backup tests a Robolectric phone and ways to back it up. install puts HostProviders in
 * place and grants read permissions. photo, contact, call and event insert rows through the
 * ContentResolver. backUpPhotosTaken goes through BackupRunner, while backUp builds a BackupEngine
 * by hand over a given destination and sources. backUp keeps its state at fixed paths under
 * filesDir/backup, so a second call in one test sees the first call's index, resume point and
 * ledger.
 */
package com.jalnevia.strata.backup

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import com.jalnevia.strata.hoststubs.HostProviders
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The phone a backup test runs on: the system stand-ins with photos, contacts, calls and calendar
 * events put in through the providers, and one run of the engine wired to a destination as
 * BackupRunner.runEngine wires it (a whole run, with the index, resume point and delta ledger).
 */
object BackupPhone {
    /**
     * A getter, so each access returns the application of the test now running.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun install() {
        HostProviders.install(app)
        // Grants read access to images, video, contacts and calendar only.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR,
        )
    }

    /**
     * Inserts a pending image under DCIM/Camera/, writes the bytes, then clears IS_PENDING, so the
     * row is finished only once its content is in place. Returns the item's uri for later updates.
     */
    fun photo(name: String, bytes: ByteArray): Uri {
        val resolver = app.contentResolver
        val uri = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            },
        )!!
        // The !! here and on insert fails the test at once if the provider gives no stream or no
        // uri.
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        return uri
    }

    /** A small real JPEG of one colour. */
    fun jpeg(color: Int): ByteArray = ByteArrayOutputStream().also { out ->
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.JPEG, 90, out)
    }.toByteArray()

    /**
     * Puts in the photos (name to the day it was taken), each a JPEG of its own colour, and backs
     * them up to the Strata destination `cloud` as the app's backup run does (signed in first).
     */
    fun backUpPhotosTaken(photos: Map<String, String>) {
        // Colours come in entry order from a three-entry list, so a map of more than three photos
        // throws IndexOutOfBoundsException.
        photos.entries.forEachIndexed { i, (name, day) ->
            app.contentResolver.update(photo(name, jpeg(listOf(Color.RED, Color.BLUE, Color.GREEN)[i])), ContentValues().apply {
                // DATE_TAKEN is noon UTC of the given day; for example, "2024-06-01" becomes
                // 2024-06-01T12:00:00Z in epoch millis.
                put(MediaStore.MediaColumns.DATE_TAKEN, Instant.parse("${day}T12:00:00Z").toEpochMilli())
            }, null, null)
        }
        // The destination is saved under id "cloud" with only the photos set before the runner is
        // asked to run that id.
        BackupConfigStore(app).save(DestinationConfig(id = "cloud", kind = "strata", label = "Strata", sets = setOf("photos")))
        // runBlocking waits for the suspend run, and any status other than complete fails the
        // calling test here.
        assertEquals("complete", runBlocking { BackupRunner(app).run("cloud", "manual") }.status)
    }

    fun contact(name: String, phone: String) {
        val resolver = app.contentResolver
        // An empty RawContacts insert yields the id that the two Data rows below attach to.
        val raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!)
        resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw)
            put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
        })
        resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw)
            put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
            put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        })
    }

    fun call(number: String, dateMs: Long, durationS: Long, type: Int) {
        // Stores the number, start in ms, duration in seconds and a CallLog.Calls type constant.
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            put(CallLog.Calls.DATE, dateMs)
            put(CallLog.Calls.DURATION, durationS)
            put(CallLog.Calls.TYPE, type)
        })
    }

    fun event(title: String, startMs: Long) {
        val resolver = app.contentResolver
        // Inserting into Calendars takes the sync-adapter query, with CALLER_IS_SYNCADAPTER and
        // the same account name and type as the row. Each call makes a new local calendar named
        // Phone.
        val calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "Phone")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
        val calendar = ContentUris.parseId(resolver.insert(calendars, ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone")
        })!!)
        resolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendar)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, startMs)
            // Each event lasts one hour (3_600_000 ms) in UTC.
            put(CalendarContract.Events.DTEND, startMs + 3_600_000)
            put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
        })
    }

    /** The engine's run to [config], as the runner makes a whole manual run. */
    suspend fun backUp(
        config: DestinationConfig,
        sources: List<BackupSource>,
        createWith: RepoCreateOptions? = null,
        passphrase: String? = null,
    ): BackupRunResult {
        // passphrase and createWith pass through to the factory; the tests give createWith on a
        // destination's first run. A repository destination is opened before the engine uses it.
        val destination = DestinationFactory(app).create(config, passphrase, createWith)
        (destination as? RepositoryDestination)?.openRepository()
        val state = File(app.filesDir, "backup")
        val index = FileIndex(File(state, "index.jsonl"))
        try {
            // A whole run with delta allowed and unmetered parallelism, with the checkpoint and
            // ledger keyed by the config id.
            return BackupEngine(
                destination = destination,
                index = index,
                destinationKey = config.id,
                parallelism = BackupEngine.PARALLEL_UNMETERED,
                options = RunOptions.forRun(RunKind.WHOLE, destination.capabilities(), deltaAllowed = true),
                checkpoint = ResumeCheckpoint.forDestination(File(state, "resume"), config.id),
                ledger = DeltaLedger.forDestination(File(state, "delta"), config.id),
            ).run(DeviceInfo(BackupConfigStore(app).deviceId(), "Test phone"), sources, "manual")
        } finally {
            // The index is closed even when the run throws, so its file is not left open for the
            // next backUp.
            index.close()
        }
    }
}
