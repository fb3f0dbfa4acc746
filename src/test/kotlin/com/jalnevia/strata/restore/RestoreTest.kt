/*
 * Exercises restoring backups end to end under Robolectric. BackupPhone fills the phone with a
 * photo, a contact, two calls or a calendar event. That data is backed up to the stub server, a
 * picked storage folder or a zip archive. The phone is then emptied and the data restored through
 * RestoreWork, whose unique work WorkRuns drives to its end. Each test reads the content resolver
 * or the file system to see what came back, and some restore twice or preload a checkpoint to
 * prove nothing is written twice. The last test polls a server-side copy of a snapshot into the
 * drive until its job ends.
 */
package com.jalnevia.strata.restore

import android.Manifest
import android.net.Uri
import android.os.Environment
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.work.WorkInfo
import com.jalnevia.strata.backup.BackupConfigStore
import com.jalnevia.strata.backup.BackupPhone
import com.jalnevia.strata.backup.BackupRunner
import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.DestinationFactory
import com.jalnevia.strata.backup.DeviceInfo
import com.jalnevia.strata.backup.RepoCreateOptions
import com.jalnevia.strata.backup.RestoreResult
import com.jalnevia.strata.backup.sets.CalendarSource
import com.jalnevia.strata.backup.sets.FolderSource
import com.jalnevia.strata.backup.sets.PhotosSource
import com.jalnevia.strata.data.LoginRequest
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.platform.StrataApplication
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.WorkRuns
import com.jalnevia.strata.ui.backup.CopyToDrive
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestoreTest {
    /**
     * A getter, so BackupPhone.app is read on each use rather than captured when the test instance
     * is built.
     */
    private val app get() = BackupPhone.app
    /**
     * 250,000 bytes in a pattern of index times 7, truncated to a byte; restored photos are
     * compared byte for byte against it, so any cut or reordered content fails.
     */
    private val photo = ByteArray(250_000) { (it * 7).toByte() }
    /**
     * The server destination and its three sets; each restore below passes these same sets, and
     * the first restore of them reports 3 entries restored.
     */
    private val cloud = DestinationConfig(id = "cloud", kind = "strata", label = "Strata", sets = setOf("photos", "contacts", "calls"))

    /** The phone signed in to [server] with a photo, a contact and two calls, backed up by BackupRunner; the snapshot id. */
    private suspend fun backedUpPhone(server: StubServer): String {
        BackupPhone.install()
        WorkRuns.install(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_CALENDAR,
        )
        // Signs in with the user and password the StubServer in each test is started with, so the
        // cloud destination can reach it.
        StrataRepository(app).login(server.baseUrl, LoginRequest("ann", "secret-pw", "native"))
        // Saved as a.jpg, the name restoredPhoto later looks for under DCIM/Camera/.
        BackupPhone.photo("a.jpg", photo)
        BackupPhone.contact("Ada Lovelace", "+44 20 7946 0000")
        // Two calls: an incoming one of 65 seconds and a missed one of zero; the first test counts
        // both and finds the incoming one by number, duration and type.
        BackupPhone.call("+44 20 7946 0000", 1_709_288_100_000, 65, CallLog.Calls.INCOMING_TYPE)
        BackupPhone.call("+1 555 0100", 1_709_300_000_000, 0, CallLog.Calls.MISSED_TYPE)
        // The destination must be stored before BackupRunner looks it up by id.
        BackupConfigStore(app).save(cloud)
        // The backup runs directly, not through WorkManager; its summary's snapshot id is what
        // every restore in the test names.
        val result = BackupRunner(app).run(cloud.id, "manual")
        assertEquals("complete", result.status)
        return result.summary!!.snapshotId
    }

    /** The phone's photos, contacts and calls gone, as on a new phone. */
    private fun emptyThePhone() {
        // A null selection deletes every row, so after this each count in the three tables comes
        // from the restore alone; the calendar is not emptied here.
        app.contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null)
        app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        app.contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null)
    }

    /** A restore as the wizard starts it, run by RestoreWorker to its end. */
    private fun restore(config: DestinationConfig, snapshotId: String, sets: Set<String>): RestoreResult {
        // Started as the wizard starts it, under this phone's device id and a fixed device name;
        // the unique work name per destination is what finish waits on.
        RestoreWork.start(app, RestoreRequest(config.id, BackupConfigStore(app).deviceId(), snapshotId, sets, deviceName = "Old phone"))
        val info = WorkRuns.finish(app, RestoreWork.uniqueName(config.id))
        // If the work did not succeed, the worker's "failure" output becomes the assertion
        // message.
        assertEquals(info.outputData.getString("failure"), WorkInfo.State.SUCCEEDED, info.state)
        // Decodes the restored, resumed and error figures from the work's output data.
        return RestoreWork.resultOf(info.outputData)
    }

    /**
     * With no args the spread passes an empty array, not null, alongside the selection.
     */
    private fun count(uri: Uri, selection: String? = null, vararg args: String): Int =
        app.contentResolver.query(uri, null, selection, arrayOf(*args), null)!!.use { it.count }

    private fun restoredPhoto(): ByteArray {
        // Finds the image saved as a.jpg under DCIM/Camera/, failing unless exactly one matches,
        // then reads its bytes through a content URI built from the row id.
        val id = app.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf("DCIM/Camera/", "a.jpg"), null,
        )!!.use { assertEquals(1, it.count); it.moveToFirst(); it.getLong(0) }
        val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
        return app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /** Photos, contacts and calls from the server come back into an empty phone, and a second restore adds nothing. */
    @Test
    fun restoresPhotosContactsAndCallsIntoAnEmptyPhoneOnce() = runBlocking<Unit> {
        // Checks that Robolectric built the app's own StrataApplication here, unlike the test
        // classes that configure a plain Application.
        assertTrue(app is StrataApplication)
        StubServer("ann:secret-pw").use { server ->
            val snapshot = backedUpPhone(server)
            emptyThePhone()

            // First restore into the emptied phone: no errors, and 3 entries restored across the
            // photos, contacts and calls sets.
            val first = restore(cloud, snapshot, cloud.sets)
            assertEquals(emptyList<Any>(), first.errors)
            assertEquals(3, first.restored)
            assertArrayEquals(photo, restoredPhoto())
            // A phone number is a data row whose MIME type is the phone item type and whose DATA1
            // holds the number as it was backed up.
            val phones = "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.Data.DATA1} = ?"
            assertEquals(1, count(ContactsContract.Data.CONTENT_URI, phones, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+44 20 7946 0000"))
            assertEquals(1, count(ContactsContract.Contacts.CONTENT_URI, "display_name = ?", "Ada Lovelace"))
            // The incoming call keeps its number, its 65-second duration and its incoming type.
            assertEquals(1, count(CallLog.Calls.CONTENT_URI, "number = ? AND duration = 65 AND type = 1", "+44 20 7946 0000"))
            // Two rows means the missed call came back too, not only the incoming one.
            assertEquals(2, count(CallLog.Calls.CONTENT_URI))
            // Restoring the calls set also leaves its archive under the app's files, at
            // restore/archives/calls-calls.json.
            assertTrue(File(app.filesDir, "restore/archives/calls-calls.json").isFile)

            // Restoring the same snapshot again must add nothing: still one image, one raw contact
            // and two calls.
            val second = restore(cloud, snapshot, cloud.sets)
            assertEquals(emptyList<Any>(), second.errors)
            assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
            assertEquals(1, count(ContactsContract.RawContacts.CONTENT_URI))
            assertEquals(2, count(CallLog.Calls.CONTENT_URI))
        }
    }

    /** Entries an interrupted restore already wrote (its checkpoint) are counted, not written again; a clean run forgets it. */
    @Test
    fun aRestoreResumesFromItsCheckpoint() = runBlocking<Unit> {
        StubServer("ann:secret-pw").use { server ->
            val snapshot = backedUpPhone(server)
            emptyThePhone()
            val deviceId = BackupConfigStore(app).deviceId()
            // The checkpoint file is keyed by destination, device and snapshot, the same key the
            // restore below looks up.
            val file = RestoreCheckpoint.fileFor(RestoreWork.checkpointDir(app), cloud.id, deviceId, snapshot)
            // The snapshot's single photo entry is marked done, the state a restore interrupted
            // after the photo would leave.
            val photoEntry = DestinationFactory(app).create(cloud).readEntries(deviceId, snapshot, "photos").single()
            RestoreCheckpoint(file).markDone(photoEntry)

            val result = restore(cloud, snapshot, cloud.sets)
            // The checkpointed photo counts as resumed and is not written, so the emptied phone
            // keeps no image while the other two entries restore: 1 resumed plus 2 restored makes
            // the 3 of a clean run.
            assertEquals(1, result.resumed)
            assertEquals(2, result.restored)
            assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
            assertEquals(1, count(ContactsContract.RawContacts.CONTENT_URI))
            // A restore that ends cleanly deletes its checkpoint file.
            assertFalse(file.exists())
        }
    }

    /** An encrypted repository in a picked folder (photos and the calendar) and a zip archive beside it restore too. */
    @Test
    fun restoresFromAFolderRepositoryAndAZipArchive() = runBlocking<Unit> {
        BackupPhone.install()
        WorkRuns.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        // The tree URI maps to Backups on external storage, which must exist before either backup
        // writes into it.
        File(Environment.getExternalStorageDirectory(), "Backups").mkdirs()
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Backups").toString()
        // An encrypted repository for photos and the calendar, and a zip archive in the same tree
        // holding photos only.
        val folder = DestinationConfig(id = "folder", kind = "saf", label = "Backups", treeUri = tree, encrypted = true, sets = setOf("photos", "calendar"))
        val zip = DestinationConfig(id = "zip", kind = "saf", label = "Backups", treeUri = tree, format = "zip", sets = setOf("photos"))
        BackupConfigStore(app).save(folder)
        BackupConfigStore(app).save(zip)
        BackupPhone.photo("a.jpg", photo)
        BackupPhone.event("Dentist", 1_709_288_100_000)
        val device = DeviceInfo(BackupConfigStore(app).deviceId(), "Old phone")
        // Working folder the calendar source writes into during the backup.
        val work = File(app.cacheDir, "backup-gen/folder")
        // The encrypted repository is created on this first backup with the given passphrase.
        BackupPhone.backUp(folder, listOf(PhotosSource(app), CalendarSource(app, work)), createWith = RepoCreateOptions("correct horse battery"))
        // The zip archive is written straight through the factory's repository, which use closes
        // afterwards.
        DestinationFactory(app).formatRepository(zip).use { it.backup(device, listOf(PhotosSource(app)), "manual") }
        // Only events in the calendar named CalendarMerge.CALENDAR_NAME are counted. Because the
        // calendar is never emptied, the event restored in the folder round is still the one
        // counted in the zip round, whose sets hold no calendar.
        val restoredEvents = "${CalendarContract.Events.TITLE} = ? AND ${CalendarContract.Events.CALENDAR_DISPLAY_NAME} = ?"

        // Each round empties the phone, takes the first snapshot the reader lists for this device
        // and restores that destination's own sets; config.id labels every assertion, so a failure
        // names its destination.
        for (config in listOf(folder, zip)) {
            emptyThePhone()
            val snapshot = DestinationFactory(app).reader(config).listSnapshots(device.deviceId).first().snapshotId
            val result = restore(config, snapshot, config.sets)
            assertEquals(config.id, emptyList<Any>(), result.errors)
            assertArrayEquals(config.id, photo, restoredPhoto())
            assertEquals(config.id, 1, count(CalendarContract.Events.CONTENT_URI, restoredEvents, "Dentist", CalendarMerge.CALENDAR_NAME))
        }
    }

    /**
     * A backed-up folder comes back into a picked tree under its label, and into its own picked
     * folder at that folder's root, where a changed file is replaced by the backed-up one.
     */
    @Test
    fun foldersComeBackIntoAPickedTree() = runBlocking<Unit> {
        BackupPhone.install()
        WorkRuns.install(app)
        val storage = Environment.getExternalStorageDirectory()
        // Builds a storage-access tree URI for a folder under primary external storage.
        fun tree(path: String) = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:$path")
        // Written before the backup so it is in the snapshot; it is changed later to test
        // replacement.
        val notes = File(storage, "Docs/Plans/notes.txt").apply { parentFile!!.mkdirs(); writeText("backed up") }
        File(storage, "Backups").mkdirs()
        File(storage, "Restored").mkdirs()
        // The set folder:Docs names the backed-up Docs folder.
        val folder = DestinationConfig(id = "folder", kind = "saf", label = "Backups", treeUri = tree("Backups").toString(), sets = setOf("folder:Docs"))
        BackupConfigStore(app).save(folder)
        val backup = BackupPhone.backUp(folder, listOf(FolderSource(app, "Docs", tree("Docs"))), createWith = RepoCreateOptions(null))
        // Neither filesTree nor directTrees is set here; each start below copies the request with
        // one of them.
        val request = RestoreRequest(folder.id, BackupConfigStore(app).deviceId(), backup.summary!!.snapshotId, folder.sets)

        // With a picked files tree the folder comes back under its label, Docs, keeping its inner
        // path Plans/notes.txt.
        RestoreWork.start(app, request.copy(filesTree = tree("Restored").toString()))
        assertEquals(WorkInfo.State.SUCCEEDED, WorkRuns.finish(app, RestoreWork.uniqueName(folder.id)).state)
        assertEquals("backed up", File(storage, "Restored/Docs/Plans/notes.txt").readText())

        // Changed after the backup, so the direct restore must overwrite it.
        notes.writeText("changed since")
        // directTrees maps the set to its own folder's tree, so files land at that tree's root
        // rather than under the label.
        RestoreWork.start(app, request.copy(directTrees = mapOf("folder:Docs" to tree("Docs").toString())))
        assertEquals(WorkInfo.State.SUCCEEDED, WorkRuns.finish(app, RestoreWork.uniqueName(folder.id)).state)
        assertEquals("backed up", notes.readText())
        // Only notes.txt is left, so the backed-up file replaced the changed one instead of
        // sitting beside it under another name.
        assertEquals(listOf("notes.txt"), notes.parentFile!!.list()!!.toList())
    }

    /** The server copies the snapshot's photos into a folder of the drive, following the job to its end. */
    @Test
    fun copiesASnapshotIntoTheDrive() = runBlocking<Unit> {
        StubServer("ann:secret-pw").use { server ->
            val snapshot = backedUpPhone(server)
            val repository = StrataRepository(app)
            // The stub must advertise restore-to-drive before the copy is asked for.
            assertTrue(repository.serverFeatures().restoreToDrive)
            val v13 = repository.v13()
            // Starts a server-side copy of the snapshot's photos set; the answer holds the job id
            // to poll and the drive path the copy goes to.
            val start = v13.restoreToDrive(snapshot, listOf("photos"))
            var status: CopyToDrive.Status
            // Polls the job every 200 ms until its status is no longer Running.
            do {
                delay(200)
                status = CopyToDrive.status(v13.job(start.jobId)!!, start.path)
            } while (status is CopyToDrive.Status.Running)

            // The cast fails the test if the job ended in any state other than Done.
            val done = status as CopyToDrive.Status.Done
            assertEquals(1L, done.files)
            // The copy keeps the photo's device path under a photos folder inside the reported
            // path, and its bytes must equal the original.
            assertArrayEquals(photo, repository.downloadToCache("${done.path}/photos/DCIM/Camera/a.jpg", null).readBytes())
        }
    }
}
