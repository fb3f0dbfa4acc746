/*
 * Drives the drive search dialog end to end on Robolectric against a stub server. The test lays
 * out files in the signed-in user's folder in the server's data directory, opens DriveSearch on a
 * bare activity, types a query into the first dialog and confirms it. A second dialog then takes
 * the first one's place. Its list must hold the one matching file, and clicking that row reports
 * the file's path through the first callback.
 */
package com.jalnevia.strata.platform

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.jalnevia.strata.R
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.provider.DriveTesting
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DriveSearchTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer("ann:pw")

    @Before
    fun signIn() = DriveTesting.signIn(context, server)

    /**
     * Resets DriveAccess before closing the server, so no later test starts from this test's
     * signed-in state.
     */
    @After
    fun stop() {
        DriveAccess.reset()
        server.close()
    }

    /** The search dialog asks the server, lists the file it found and hands its path on. */
    @Test
    fun searchFindsAFile() {
        val drive = File(server.dataDir, "users/ann/drive")
        File(drive, "docs").mkdirs()
        File(drive, "docs/Quarterly report.pdf").writeText("pdf")
        // The name notes.txt does not contain the query, so it must stay out of the results; the
        // count of one below relies on that.
        File(drive, "notes.txt").writeText("notes")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var picked: String? = null
        var error: String? = null

        DriveSearch.show(activity, { picked = it }, { error = it })
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.findViewById<EditText>(R.id.input)!!.setText("report")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until another dialog is showing or the error callback has run. The error case also
        // ends the wait, so assertNull below can report the failure.
        untilOnMain({ "the results" }) { ShadowDialog.getLatestDialog() !== ask || error != null }

        assertNull(error)
        val results = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(1, results.count)
        // Clicking row 0 must hand on the path relative to the user's drive folder, not just the
        // display name.
        results.performItemClick(null, 0, 0)
        assertEquals("docs/Quarterly report.pdf", picked)
    }
}
