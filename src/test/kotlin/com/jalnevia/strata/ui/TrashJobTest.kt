/*
 * Tests the trash screen and the versions sheet through the UI against a StubServer, then checks
 * the server's drive files and its state's trash entries. trashScreen signs alice in with three
 * files and trashes two of them through direct server calls, not the UI. It then opens the trash
 * screen and waits for two rows. Each test acts on a row or the toolbar, answers any dialogs,
 * waits for the list to change, and then inspects the server's data directory.
 */
package com.jalnevia.strata.ui

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.testing.AppLaunch
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The trash screen (restore, purge, empty) and a file's versions (restore in place or as a copy). */
@RunWith(RobolectricTestRunner::class)
class TrashJobTest {
    /**
     * Maps a path in alice's drive to the file under the server's data directory.
     */
    private fun drive(server: StubServer, path: String) = File(server.dataDir, "users/alice/drive/$path")

    /**
     * Collects the keys of the trash object in the server state, one per trashed item.
     */
    private fun trashed(server: StubServer) = serverState(server).getAsJsonObject("trash").keySet()

    /** alice with a.txt and b.txt moved to the trash, on the trash screen. */
    private fun trashScreen(server: StubServer): Pair<StrataActivity, View> {
        // keep.txt is not trashed, so it stays in the drive after a.txt and b.txt are moved.
        val activity = signedIn(server, "a.txt" to "aaa", "b.txt" to "bbb", "keep.txt" to "k")
        listOf("a.txt", "b.txt").forEach { serverCall(server, token(activity), "trash.runic", json("""{"path":"$it"}""")) }
        val screen = menu(activity, R.id.menuTrash, "trash").requireView()
        // Waits until both trashed files are listed before the screen is returned.
        untilOnMain({ text(screen) }) { screen.findViewById<RecyclerView>(R.id.recyclerView).childCount == 2 }
        return activity to screen
    }

    /**
     * single fails unless exactly one row has this title.
     */
    private fun row(screen: View, name: String) = rows(screen.findViewById(R.id.recyclerView))
        .single { it.findViewById<TextView>(R.id.title).text == name }

    @Test
    fun restoresOneItem() = StubServer("alice:$PASSWORD").use { server ->
        val (_, screen) = trashScreen(server)
        // The row's action button restores the item: it leaves the list and its content is back at
        // its original path.
        row(screen, "a.txt").findViewById<View>(R.id.action).performClick()
        untilOnMain({ text(screen) }) { screen.findViewById<RecyclerView>(R.id.recyclerView).childCount == 1 }
        assertEquals("aaa", drive(server, "a.txt").readText())
        assertEquals(1, trashed(server).size)
    }

    @Test
    fun purgesOneItem() = StubServer("alice:$PASSWORD").use { server ->
        val (_, screen) = trashScreen(server)
        // Tapping the row itself, not its action button, leads to purge. The first dialog is
        // answered with its negative button and the next one with answer's default.
        row(screen, "b.txt").performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        answer()
        untilOnMain({ text(screen) }) { screen.findViewById<RecyclerView>(R.id.recyclerView).childCount == 1 }
        assertEquals(1, trashed(server).size)
        assertFalse(drive(server, ".trash/b.txt").exists())
        // Purging removes the file from both the trash folder and its original path.
        assertFalse(drive(server, "b.txt").exists())
    }

    @Test
    fun emptiesTheTrash() = StubServer("alice:$PASSWORD").use { server ->
        val (activity, screen) = trashScreen(server)
        val bar = screen.findViewById<MaterialToolbar>(R.id.toolbar)
        // The first item of the trash toolbar's menu empties the trash, and one confirmation
        // follows.
        bar.menu.performIdentifierAction(bar.menu.getItem(0).itemId, 0)
        answer()
        // The screen is polled for 6 B, which equals the two trashed files at 3 bytes each, along
        // with the empty state being shown.
        untilOnMain({ text(screen) }) { screen.findViewById<View>(R.id.emptyState).isShown && AppLaunch.screenText(activity).contains("6 B") }
        assertTrue(trashed(server).isEmpty())
        assertFalse(drive(server, ".trash/a.txt").exists())
    }

    @Test
    fun restoresAVersionInPlaceAndAsACopy() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server, "keep.txt" to "k")
        upload(server, token(activity), "notes.txt", "first")
        // Uploading the same name twice keeps the first content as an earlier version.
        upload(server, token(activity), "notes.txt", "second")
        activity.viewModel.refreshEntries()
        // Two rows are expected, keep.txt and notes.txt.
        untilOnMain { activity.findViewById<RecyclerView>(R.id.recyclerView).childCount == 2 }
        fileAction(activity, "notes.txt", R.id.actionVersions)
        val sheet = sheet(activity, "versions")
        val list = sheet.findViewById<android.view.ViewGroup>(R.id.versionsList)
        untilOnMain({ text(sheet) }) { list.childCount == 1 }
        fun restore(which: Int) {
            list.getChildAt(0).findViewById<View>(R.id.action).performClick()
            val choice = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // In the choice dialog, item 1 restores the version as a copy and item 0 restores it
            // in place, as the checks below show.
            choice.performItemClick(choice.getChildAt(which), which, which.toLong())
        }
        restore(1)
        // The copy gets a version suffix inside its name, and the current file keeps its newer
        // content.
        untilOnMain { drive(server, "notes (version 1).txt").exists() }
        assertEquals("first", drive(server, "notes (version 1).txt").readText())
        assertEquals("second", drive(server, "notes.txt").readText())
        restore(0)
        // Restoring in place replaces the current content with the earlier version.
        untilOnMain { drive(server, "notes.txt").readText() == "first" }
    }

    @Test
    fun aFileNeverReplacedHasNoVersions() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server, "once.txt" to "only")
        fileAction(activity, "once.txt", R.id.actionVersions)
        val sheet = sheet(activity, "versions")
        val empty = sheet.findViewById<TextView>(R.id.versionsEmpty)
        // A file that was uploaded once shows the empty text instead of any versions.
        untilOnMain({ text(sheet) }) { empty.isShown }
        assertEquals(activity.getString(R.string.dash_versions_empty), empty.text)
    }
}
