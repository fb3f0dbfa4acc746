/*
 * Checks that files shared from another app travel through ShareReceiverActivity and the upload
 * worker into the stub server's drive. Before each test a test WorkManager is installed and the
 * drive is signed in against the stub. After each test DriveAccess is reset and the server that
 * the test instance created is closed.
 */
package com.jalnevia.strata.share

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.work.WorkInfo
import com.jalnevia.strata.R
import com.jalnevia.strata.provider.DriveTesting
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.WorkRuns
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShareReceiverActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which stop
     * closes.
     */
    private val server = StubServer("ann:pw")

    @Before
    fun signIn() {
        WorkRuns.install(context)
        DriveTesting.signIn(context, server)
    }

    @After
    fun stop() {
        DriveAccess.reset()
        server.close()
    }

    /**
     * Two files shared from another app reach the drive through the upload worker; the one whose
     * name is taken there gets a numbered name instead of replacing it.
     */
    @Test
    fun sharedFilesReachTheServerThroughTheWorker() {
        // a.txt is created directly in the server's data for the default share folder, so the
        // shared a.txt collides with it.
        val folder = File(server.dataDir, "users/ann/drive/${ShareRules.DEFAULT_FOLDER}").apply { mkdirs() }
        File(folder, "a.txt").writeText("already there")
        // The shared files sit in the app's cache outside the drive and are handed over as file
        // URIs.
        val outside = File(context.cacheDir, "elsewhere").apply { mkdirs() }
        val uris = listOf("a.txt" to "first", "b.txt" to "second").map { (name, text) ->
            Uri.fromFile(File(outside, name).apply { writeText(text) })
        }
        // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list is what a sharing app sends for several
        // files.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setClassName(context, ShareReceiverActivity::class.java.name)
            .setType("text/plain")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))

        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
        // Tapping save queues the uploads and finishes the activity; waiting for isFinishing keeps
        // the uploads from being run before they are queued.
        activity.findViewById<View>(R.id.shareSave).performClick()
        untilOnMain({ "the share to be queued" }) { activity.isFinishing }

        assertTrue(DriveTesting.runUploads(context).all { it.state == WorkInfo.State.SUCCEEDED })
        // The existing a.txt is untouched, the shared a.txt took the (1) suffix, and b.txt, with
        // no clash, kept its name.
        assertEquals("already there", File(folder, "a.txt").readText())
        assertEquals("first", File(folder, "a (1).txt").readText())
        assertEquals("second", File(folder, "b.txt").readText())
    }
}
