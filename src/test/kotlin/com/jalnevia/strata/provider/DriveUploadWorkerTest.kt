/*
 * Checks what DriveUploadWorker does when the server refuses an upload. The stub server is started
 * with a quota of 8, and the staged text is larger than that. The work is queued through
 * WorkManager and run with DriveTesting.runUploads. After the work fails, the staged file must be
 * gone, nothing may exist at the target path on the server, and a copy must sit in the shared
 * Downloads folder.
 */
package com.jalnevia.strata.provider

import android.os.Environment
import androidx.work.WorkInfo
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.WorkRuns
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DriveUploadWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer("ann:pw", options = listOf("--quota", "8"))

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

    /** An upload the server refuses for good is not lost: the bytes are kept in Downloads. */
    @Test
    fun aRefusedUploadIsKeptInDownloads() {
        val drive = DriveAccess.current(context)!!
        val staged = DriveFiles(drive).newPendingFile().apply { writeText("more than eight bytes") }
        // The staged file is handed over together with its target path; the kept copy below takes
        // its name from the last segment of that path.
        DriveUploadWorker.enqueue(context, drive, staged, "notes/big.txt", "", CollisionPolicy.UNIQUE_NAME, true)

        assertEquals(WorkInfo.State.FAILED, DriveTesting.runUploads(context).single().state)
        // The staged file is removed even though the work failed, so the Downloads copy is the
        // only one left on the device.
        assertFalse(staged.exists())
        assertFalse(File(server.dataDir, "users/ann/drive/notes/big.txt").exists())
        val kept = File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_DOWNLOADS}/big.txt")
        assertEquals("more than eight bytes", kept.readText())
    }
}
