/*
 * Backs up photos with DestinationFactory.formatRepository, once to a WebDavServer share in each
 * of three formats and once as zip to a SAF folder, then lists the snapshots and copies each file
 * back. Every repository is opened with use for a single step and closed before the next, so each
 * backup, listing and copy goes through a freshly opened repository. The mirror pass adds b.jpg to
 * the phone before the zip and tar.gz passes, so all three formats end up holding both photos.
 */
package com.jalnevia.strata.backup

import android.os.Environment
import android.provider.DocumentsContract
import com.jalnevia.strata.backup.sets.PhotosSource
import com.jalnevia.strata.testing.WebDavServer
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormatBackupTest {

    /**
     * The common formats on a WebDAV share: a mirror (whose second run writes only the new photo),
     * a zip and a tar.gz archive, each listed back with its photos' bytes intact.
     */
    @Test
    fun writesMirrorZipAndTarGzThatReadBack() = runBlocking<Unit> {
        WebDavServer().use { dav ->
            val app = BackupPhone.app
            BackupPhone.install()
            // a and b are filled with different repeating patterns, so a copy that swaps, drops or
            // shifts bytes fails the byte comparison below.
            val a = ByteArray(60_000) { (it * 19).toByte() }
            val b = ByteArray(40_000) { (it * 23 + 5).toByte() }
            BackupPhone.photo("a.jpg", a)
            // Order matters: mirror must come first, because its branch adds b.jpg, which the zip
            // and tar.gz runs and every later listing expect.
            for (format in listOf("mirror", "zip", "tar.gz")) {
                // Each format gets its own destination id and device id, so each pass stores its
                // password under its own id and backs up as a device of its own.
                val config = DestinationConfig(
                    id = "dav-$format", kind = "webdav", label = "NAS", webdavUrl = dav.url, webdavUser = dav.user,
                    format = format,
                )
                BackupSecrets(app).setWebdavPassword(config.id, dav.password)
                val device = DeviceInfo("phone-$format", "Phone $format")
                val factory = DestinationFactory(app)
                val first = factory.formatRepository(config).use { it.backup(device, listOf(PhotosSource(app)), "manual") }
                assertEquals(format, "complete", first.status)
                if (format == "mirror") {
                    BackupPhone.photo("b.jpg", b)
                    val second = factory.formatRepository(config).use { it.backup(device, listOf(PhotosSource(app)), "manual") }
                    // 40,000 uploaded bytes is b.jpg alone: the mirror's second run must skip the
                    // 60,000 bytes of a.jpg already on the share.
                    assertEquals(b.size.toLong(), second.uploadedBytes)
                }

                // The first listed snapshot must hold both photos; for the mirror only the second
                // run has b.jpg.
                factory.formatRepository(config).use { repo ->
                    val snapshot = repo.listSnapshots(device.deviceId).first()
                    val entries = repo.readEntries(device.deviceId, snapshot.snapshotId, null).associateBy { it.path }
                    assertEquals(format, setOf("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg"), entries.keys)
                    for ((name, bytes) in listOf("a.jpg" to a, "b.jpg" to b)) {
                        val out = ByteArrayOutputStream()
                        repo.copy(device.deviceId, snapshot.snapshotId, entries.getValue("DCIM/Camera/$name"), out) {}
                        assertArrayEquals(format, bytes, out.toByteArray())
                    }
                }
            }
        }
    }

    /** A zip archive cut short in the device's folder is listed as failed beside the good one. */
    @Test
    fun anArchiveCutShortIsListedAsFailed() = runBlocking<Unit> {
        val app = BackupPhone.app
        BackupPhone.install()
        BackupPhone.photo("a.jpg", ByteArray(30_000) { (it * 19).toByte() })
        // root is the folder the tree URI names (primary:Archives), so the test can find and
        // damage the archive files directly.
        val root = File(Environment.getExternalStorageDirectory(), "Archives").apply { mkdirs() }
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Archives")
        val config = DestinationConfig(id = "archives", kind = "saf", label = "Archives", treeUri = tree.toString(), format = "zip")
        val device = DeviceInfo("phone-zip", "Phone")
        val factory = DestinationFactory(app)
        // Two complete runs leave two zip archives for the same device.
        repeat(2) {
            assertEquals("complete", factory.formatRepository(config).use { it.backup(device, listOf(PhotosSource(app)), "manual") }.status)
        }
        // The archive with the greatest file name is cut to its first 100 bytes, leaving a
        // truncated zip.
        val newest = root.walk().filter { it.name.endsWith(".zip") }.maxBy { it.name }
        newest.writeBytes(newest.readBytes().copyOf(100))

        factory.formatRepository(config).use { repo ->
            assertEquals(device.deviceId, repo.listDevices().single().deviceId)
            assertEquals(listOf("complete", "failed"), repo.listSnapshots(device.deviceId).map { it.status })
        }
    }
}
