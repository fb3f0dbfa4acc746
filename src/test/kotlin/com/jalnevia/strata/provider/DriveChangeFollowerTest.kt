/*
 * Checks that DriveChangeFollower reports a folder rename done through the repository and moves
 * the local state of that folder's files to the new path. The test uploads a file into a folder,
 * pins it offline and records it as recent. It then syncs twice with the same server features:
 * once to set the cursor, and once after the rename.
 */
package com.jalnevia.strata.provider

import com.jalnevia.strata.testing.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DriveChangeFollowerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer("ann:pw")

    @Before
    fun signIn() = DriveTesting.signIn(context, server)

    @After
    fun stop() {
        DriveAccess.reset()
        server.close()
    }

    /** A folder renamed on another device: its files' recents and offline pins follow it here. */
    @Test
    fun followsAFolderMovedOnTheServer() = runBlocking {
        val drive = DriveAccess.current(context)!!
        drive.repository.createFolder("docs")
        val local = File(context.cacheDir, "a.txt").apply { writeText("some text") }
        drive.uploader().upload(local, "docs/a.txt", 1.0, null, CollisionPolicy.UNIQUE_NAME)
        DriveFiles(drive).makeAvailableOffline("docs/a.txt")
        drive.recents.record("docs/a.txt", 9, 1.0)
        val follower = DriveChangeFollower(drive)
        val features = drive.repository.serverFeatures()
        follower.sync(features) // the first sync only sets the cursor

        drive.repository.rename("docs", "papers")
        // Runs from the cursor the first sync set, so the rename is the change its plan must show
        // as a single move.
        val plan = follower.sync(features)

        assertEquals(listOf("docs" to "papers"), plan.moves)
        // Only the recent entry's path changes; the old docs path must not remain beside the new
        // one.
        assertEquals(listOf("papers/a.txt"), drive.recents.list().map { it.path })
        assertEquals(true, drive.offline.contains("papers/a.txt"))
        // The pinned file must still open by its new path and return the uploaded text.
        assertEquals("some text", DriveFiles(drive).openForRead("papers/a.txt").readText())
    }
}
