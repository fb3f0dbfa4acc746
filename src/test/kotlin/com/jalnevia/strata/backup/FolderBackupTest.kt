package com.jalnevia.strata.backup

import android.os.Environment
import android.provider.DocumentsContract
import com.jalnevia.strata.backup.sets.CalendarSource
import com.jalnevia.strata.backup.sets.PhotosSource
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FolderBackupTest {

    /**
     * An encrypted repository in a picked folder: photos and the calendar go in, a second run
     * writes only the new photo, the snapshots read back with the stored keys, and a wrong
     * passphrase is refused.
     */
    @Test
    fun backsUpToAnEncryptedRepositoryInAPickedFolder() = runBlocking<Unit> {
        val app = BackupPhone.app
        BackupPhone.install()
        File(Environment.getExternalStorageDirectory(), "Backups").mkdirs()
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Backups")
        val config = DestinationConfig(
            id = "folder", kind = "saf", label = "Backups", treeUri = tree.toString(), encrypted = true,
            sets = setOf("photos", "calendar"),
        )
        BackupPhone.photo("a.jpg", ByteArray(150_000) { (it * 3).toByte() })
        BackupPhone.event("Dentist", 1_709_288_100_000)
        val work = File(app.cacheDir, "backup-gen/folder")
        fun sources() = listOf(PhotosSource(app), CalendarSource(app, work))

        val first = BackupPhone.backUp(config, sources(), createWith = RepoCreateOptions("correct horse battery"))
        assertEquals("complete", first.status)
        BackupPhone.photo("b.jpg", ByteArray(90_000) { (it * 5 + 2).toByte() })
        val second = BackupPhone.backUp(config, sources())
        assertEquals("complete", second.status)
        // The new photo, and calendar.ics again when its DTSTAMP (the time of the run) moved; never the first photo.
        assertTrue(second.uploadedBytes in 90_000L until 150_000L)

        val destination = DestinationFactory(app).create(config)
        val device = destination.listDevices().single()
        val snapshot = destination.listSnapshots(device.deviceId).single { it.snapshotId == second.summary!!.snapshotId }
        val entries = destination.readEntries(device.deviceId, snapshot.snapshotId, null)
        assertEquals(setOf("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "calendar.ics"), entries.map { it.path }.toSet())
        val ics = ByteArrayOutputStream()
        BlockContent(destination, 2).copy(device.deviceId, snapshot.snapshotId, entries.first { it.set == "calendar" }, ics) {}
        assertTrue(ics.toString(Charsets.UTF_8.name()).contains("SUMMARY:Dentist"))
        val stored = File(Environment.getExternalStorageDirectory(), "Backups").walk().filter { it.isFile }.toList()
        assertFalse(stored.any { it.readBytes().toString(Charsets.ISO_8859_1).contains("Dentist") })

        BackupSecrets(app).forget(config.id)
        val locked = DestinationFactory(app).create(config, passphrase = "wrong horse battery") as RepositoryDestination
        assertThrows(WrongPassphraseException::class.java) { locked.openRepository() }
    }

    /**
     * Blocks that a run stopped before its snapshot left in the folder are found there by the
     * next run, and not written again.
     */
    @Test
    fun blocksLeftByAnUnfinishedRunAreNotWrittenAgain() = runBlocking<Unit> {
        BackupPhone.install()
        BackupPhone.photo("c.jpg", ByteArray(120_000) { (it * 7).toByte() })
        val root = File(Environment.getExternalStorageDirectory(), "Again").apply { mkdirs() }
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Again")
        val config = DestinationConfig(id = "again", kind = "saf", label = "Again", treeUri = tree.toString(), sets = setOf("photos"))
        val first = BackupPhone.backUp(config, listOf(PhotosSource(BackupPhone.app)), createWith = RepoCreateOptions(null))
        assertEquals("complete", first.status)
        File(root, "snapshots").deleteRecursively()
        val second = BackupPhone.backUp(config, listOf(PhotosSource(BackupPhone.app)))
        assertEquals("complete", second.status)
        assertTrue(second.uploadedBytes < 120_000)
    }

    /**
     * Blocks written in parallel to a picked folder land in one `blocks` folder (each folder made
     * once, not twice under a second name) and the snapshot verifies clean.
     */
    @Test
    fun parallelBlockWritesCreateEachFolderOnce() = runBlocking<Unit> {
        BackupPhone.install()
        val random = Random(7)
        // Blocks of 1 MiB and more are written alone, several at once.
        repeat(24) { BackupPhone.photo("p$it.jpg", random.nextBytes(1_050_000)) }

        // The race is one of timing: three fresh folders give it three chances to show.
        for (name in listOf("Archive-1", "Archive-2", "Archive-3")) {
            val root = File(Environment.getExternalStorageDirectory(), name).apply { mkdirs() }
            val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:$name")
            val config = DestinationConfig(id = name, kind = "saf", label = name, treeUri = tree.toString(), sets = setOf("photos"))
            // On Dispatchers.IO, as BackupRunner runs the engine.
            val run = withContext(Dispatchers.IO) {
                BackupPhone.backUp(config, listOf(PhotosSource(BackupPhone.app)), createWith = RepoCreateOptions(null))
            }
            assertEquals("complete", run.status)
            assertEquals(listOf("blocks"), root.list()!!.filter { it.startsWith("blocks") })
            assertEquals(emptyList<String>(), root.walk().filter { it.isDirectory && it.name.contains(" (") }.map { it.name }.toList())
            val destination = DestinationFactory(BackupPhone.app).create(config) as RepositoryDestination
            val verified = destination.verifyLatest(BackupConfigStore(BackupPhone.app).deviceId())!!
            assertTrue(verified.blocksChecked >= 24)
            assertTrue(verified.ok)
        }
    }
}
