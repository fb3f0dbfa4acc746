/*
 * Backs up two photos to StubServer with BackupRunner, then exercises KeepSpaceFree in two ways.
 * First through its tool, where a delete needs the user's confirmation and freed photos can be
 * brought back. Then through run, which deletes on its own when the app may manage media and the
 * disk is below target. backedUpPhotos must run first in each test, as it installs the phone,
 * signs in and saves the cloud destination. phonePhotos checks the result against MediaStore's
 * image display names.
 */
package com.jalnevia.strata.backup

import android.app.AppOpsManager
import android.content.ContentValues
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.jalnevia.strata.data.LoginRequest
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.WorkRuns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class FreeUpSpaceTest {
    private val app get() = BackupPhone.app

    /** Photos a.jpg (taken first) and b.jpg backed up to the server by BackupRunner. */
    private suspend fun backedUpPhotos(server: StubServer) {
        BackupPhone.install()
        WorkRuns.install(app)
        StrataRepository(app).login(server.baseUrl, LoginRequest("ann", "secret-pw", "native"))
        // a.jpg gets the earlier DATE_TAKEN, so it counts as the older photo wherever age decides
        // the order.
        for ((name, size, taken) in listOf(Triple("a.jpg", 250_000, 1_600_000_000_000), Triple("b.jpg", 150_000, 1_700_000_000_000))) {
            val uri = BackupPhone.photo(name, ByteArray(size) { (it * 7).toByte() })
            app.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.DATE_TAKEN, taken) }, null, null)
        }
        // The destination is saved under id cloud so BackupRunner.run can find it by that id.
        BackupConfigStore(app).save(DestinationConfig(id = "cloud", kind = "strata", label = "Strata", sets = setOf("photos")))
        assertEquals("complete", BackupRunner(app).run("cloud", "manual").status)
    }

    private fun phonePhotos(): Set<String> =
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!
            .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Only photos the newest snapshot holds unchanged are offered; once the user approves the delete
     * request they are gone from the phone and in the freed index, and bringing them back restores them.
     */
    @Test
    fun freesOnlyWhatTheNewestSnapshotHoldsAndBringsItBack() = runBlocking<Unit> {
        StubServer("ann:secret-pw").use { server ->
            backedUpPhotos(server)
            // c.jpg is added after the backup, so no snapshot holds it and it must not be offered.
            BackupPhone.photo("c.jpg", ByteArray(90_000) { (it * 11).toByte() })
            val tool = KeepSpaceFree(app).tool()!!

            // keepRecentDays = 0 keeps recency from excluding any photo, leaving the snapshot as
            // the only filter.
            val candidates = tool.candidates(SpaceSettings(keepRecentDays = 0))
            assertEquals(setOf("a.jpg", "b.jpg"), candidates.map { it.media.displayName }.toSet())
            // Without the manage-media permission, which this test doesn't grant, delete is
            // expected to ask the user; the cast fails the test otherwise.
            val step = tool.delete(candidates) as DeleteStep.NeedsConfirmation
            // Sending the pending intent plays the user approving the system delete request.
            step.sender.sendIntent(app, 0, null, null, null)
            // Polls for up to 10 seconds, idling the main looper every 50 ms, until none of the
            // remaining photos exists; on timeout the next assertion reports the failure.
            val until = System.currentTimeMillis() + 10_000
            while (step.remaining.any { tool.exists(it.media.uri) } && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // 2 photos and 250,000 + 150,000 = 400,000 bytes.
            assertEquals(DeleteStep.Done(2, 400_000), tool.confirmed(step.remaining))
            assertEquals(setOf("c.jpg"), phonePhotos())
            val freed = FreedIndex(app).all()
            assertEquals(setOf("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg"), freed.map { it.entry.path }.toSet())

            // The first value of the returned pair counts the two restored photos.
            assertEquals(2, tool.bringBack(freed, 2).first)
            assertEquals(setOf("a.jpg", "b.jpg", "c.jpg"), phonePhotos())
            // Brought-back photos leave the freed index.
            assertEquals(emptyList<FreedItem>(), FreedIndex(app).all())
        }
    }

    /** Keeping space free on a full phone, with media management allowed, deletes the oldest backed-up photos without asking. */
    @Test
    fun keepSpaceFreeDeletesWithoutAskingWhenAllowedToManageMedia() = runBlocking<Unit> {
        StubServer("ann:secret-pw").use { server ->
            backedUpPhotos(server)
            SpaceSettingsStore(app).save(SpaceSettings(keepFree = true, targetPercent = 15, keepRecentDays = 0))
            // 4,096,000 bytes, 532,480 free: under the 15 % target, 163,840 to free with the 2 % margin.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 130, 130)
            // Grants OPSTR_MANAGE_MEDIA to the app's uid, the condition under which run is
            // expected to delete without a confirmation step.
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_MANAGE_MEDIA, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)

            val outcome = KeepSpaceFree(app).run()
            // a.jpg is the oldest, and its 250,000 bytes already exceed the 163,840 to free, so
            // one deletion is enough and b.jpg stays.
            assertEquals(KeepSpaceFree.Outcome.Freed(1, 250_000), outcome)
            assertEquals(setOf("b.jpg"), phonePhotos())
        }
    }
}
