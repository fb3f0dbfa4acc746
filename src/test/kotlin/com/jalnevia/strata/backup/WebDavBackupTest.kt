/*
 * Backs up photos and the calendar twice to a repository on a WebDavServer share, then reads the
 * second snapshot back. Only the first backup passes createWith; the second omits it and must
 * still complete. Both runs reach the share through the same DestinationConfig, whose password is
 * stored by id in BackupSecrets before any run.
 */
package com.jalnevia.strata.backup

import com.jalnevia.strata.backup.sets.CalendarSource
import com.jalnevia.strata.backup.sets.PhotosSource
import com.jalnevia.strata.testing.WebDavServer
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebDavBackupTest {

    /** A repository on a WebDAV share: photos and the calendar go in, a second run sends only what changed, and it reads back. */
    @Test
    fun backsUpToARepositoryOnWebDav() = runBlocking<Unit> {
        WebDavServer().use { dav ->
            val app = BackupPhone.app
            BackupPhone.install()
            val config = DestinationConfig(
                id = "dav", kind = "webdav", label = "NAS", webdavUrl = dav.url, webdavUser = dav.user,
                sets = setOf("photos", "calendar"),
            )
            // The password is kept under the config's id, not inside the config.
            BackupSecrets(app).setWebdavPassword(config.id, dav.password)
            BackupPhone.photo("a.jpg", ByteArray(120_000) { (it * 11).toByte() })
            BackupPhone.event("Standup", 1_709_288_100_000)
            val work = File(app.cacheDir, "backup-gen/dav")
            fun sources() = listOf(PhotosSource(app), CalendarSource(app, work))

            // createWith is passed on the first run only.
            val first = BackupPhone.backUp(config, sources(), createWith = RepoCreateOptions(null))
            assertEquals("complete", first.status)
            BackupPhone.photo("b.jpg", ByteArray(70_000) { (it * 17 + 3).toByte() })
            val second = BackupPhone.backUp(config, sources())
            assertEquals("complete", second.status)
            // The new photo, and calendar.ics again when its DTSTAMP (the time of the run) moved; never the first photo.
            assertTrue(second.uploadedBytes in 70_000L until 120_000L)

            val destination = DestinationFactory(app).create(config)
            val device = destination.listDevices().single()
            assertEquals(2, destination.listSnapshots(device.deviceId).size)
            // Only the photos set is read, so calendar entries are left out.
            val entries = destination.readEntries(device.deviceId, second.summary!!.snapshotId, "photos")
            // Sorted, since the listing order isn't asserted.
            assertEquals(listOf("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg"), entries.map { it.path }.sorted())
            val photo = ByteArrayOutputStream()
            BlockContent(destination, 2).copy(device.deviceId, second.summary!!.snapshotId, entries.first { it.path.endsWith("b.jpg") }, photo) {}
            // b.jpg copies back at its full 70,000 bytes.
            assertEquals(70_000, photo.size())
        }
    }
}
