/*
 * Backs up photos and contacts to StubServer twice, then reads the snapshots back through
 * DestinationFactory.create. The first run sets the baseline, and the second must send only the
 * photo added in between. Listing, entry reading and BlockContent.copy then show what was stored.
 */
package com.jalnevia.strata.backup

import com.jalnevia.strata.backup.sets.ContactsSource
import com.jalnevia.strata.backup.sets.PhotosSource
import com.jalnevia.strata.data.LoginRequest
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.testing.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StrataBackupTest {

    /** Photos and contacts go to the app's server, a second run sends only the new photo, and the snapshots read back. */
    @Test
    fun backsUpToTheServerAndSendsOnlyWhatChanged() = runBlocking<Unit> {
        // The stub accepts ann:secret-pw, the same credentials the login below uses.
        StubServer("ann:secret-pw").use { server ->
            val app = BackupPhone.app
            BackupPhone.install()
            StrataRepository(app).login(server.baseUrl, LoginRequest("ann", "secret-pw", "native"))
            BackupPhone.photo("a.jpg", ByteArray(300_000) { (it * 7).toByte() })
            BackupPhone.contact("Ada Lovelace", "+44 20 7946 0000")
            val config = DestinationConfig(id = "cloud", kind = "strata", label = "Strata", sets = setOf("photos", "contacts"))
            // work is the folder ContactsSource is given for its generated file.
            val work = File(app.cacheDir, "backup-gen/cloud")
            // A fresh list of sources is built for each run.
            fun sources() = listOf(PhotosSource(app), ContactsSource(app, work))

            val first = BackupPhone.backUp(config, sources())
            assertEquals("complete", first.status)
            // Two files: a.jpg and contacts.vcf.
            assertEquals(2L, first.files)

            BackupPhone.photo("b.jpg", ByteArray(200_000) { (it * 13 + 1).toByte() })
            val second = BackupPhone.backUp(config, sources())
            assertEquals("complete", second.status)
            // Exactly b.jpg's 200,000 bytes: neither a.jpg nor the unchanged contacts file is sent
            // again.
            assertEquals(200_000L, second.uploadedBytes)

            val destination = DestinationFactory(app).create(config)
            val device = destination.listDevices().single()
            val snapshots = destination.listSnapshots(device.deviceId)
            // Snapshots are listed newest first.
            assertEquals(listOf(second.summary!!.snapshotId, first.summary!!.snapshotId), snapshots.map { it.snapshotId })
            // A null set reads entries from every set, hence the set/path keys below.
            val entries = destination.readEntries(device.deviceId, snapshots[0].snapshotId, null)
            assertEquals(
                setOf("photos/DCIM/Camera/a.jpg", "photos/DCIM/Camera/b.jpg", "contacts/contacts.vcf"),
                entries.map { "${it.set}/${it.path}" }.toSet(),
            )
            val vcard = ByteArrayOutputStream()
            BlockContent(destination, 2).copy(device.deviceId, snapshots[0].snapshotId, entries.first { it.set == "contacts" }, vcard) {}
            // The vCard is decoded as UTF-8 and must carry the contact's name.
            assertTrue(vcard.toString(Charsets.UTF_8.name()).contains("Ada Lovelace"))
        }
    }
}
