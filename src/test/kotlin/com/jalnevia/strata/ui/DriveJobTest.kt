package com.jalnevia.strata.ui

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.testing.AppLaunch
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Files screen's jobs, driven as a user drives them, from the launcher entry against the stub server. */
@RunWith(RobolectricTestRunner::class)
class DriveJobTest {
    private val server = StubServer("alice:$PASSWORD")
    private val drive = File(server.dataDir, "users/alice/drive").apply { mkdirs() }

    @After
    fun stop() {
        DriveAccess.reset()
        server.close()
    }

    /** Signs in and turns down the first-run backup offer with Back, as a user who came for their files. */
    private fun signedIn(): StrataActivity {
        val activity = AppLaunch.start(server).get() as StrataActivity
        AppLaunch.signIn(activity, "alice", PASSWORD)
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("backup_setup") != null }
        activity.onBackPressedDispatcher.onBackPressed()
        untilOnMain { activity.findViewById<View>(R.id.overlay).visibility == View.GONE }
        return activity
    }

    private fun names(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    /** The list's row for [name], once it shows. */
    private fun row(activity: Activity, name: String): View {
        untilOnMain({ names(activity).toString() }) { name in names(activity) }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name).text == name }
    }

    private fun untilShown(activity: Activity, text: String) =
        untilOnMain({ AppLaunch.screenText(activity) }) { AppLaunch.screenText(activity).contains(text) }

    private fun crumbs(activity: Activity): List<String> {
        val bar = activity.findViewById<LinearLayout>(R.id.breadcrumbs)
        return (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text.toString() }.filter { it != "›" }
    }

    private fun menu(activity: Activity, id: Int) =
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /** Types [text] into the latest text dialog and presses its positive button. */
    private fun answer(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Opens the file actions sheet from [name]'s more button and taps the action [id]. */
    private fun action(activity: StrataActivity, name: String, id: Int) {
        row(activity, name).findViewById<View>(R.id.more).performClick()
        untilOnMain { (activity.supportFragmentManager.findFragmentByTag("actions") as? DialogFragment)?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("actions") as DialogFragment
        assertTrue(sheet.requireView().findViewById<View>(id).isShown)
        sheet.requireView().findViewById<View>(id).performClick()
    }

    @Test
    fun browseOpensFoldersFollowsCrumbsGoesUpAndRefreshes() {
        File(drive, "Docs/Old").mkdirs()
        File(drive, "Docs/Old/a.txt").writeText("a")
        val activity = signedIn()
        row(activity, "Docs").performClick()
        row(activity, "Old").performClick()
        row(activity, "a.txt")
        assertEquals(listOf(activity.getString(R.string.drive_root), "Docs", "Old"), crumbs(activity))

        activity.findViewById<LinearLayout>(R.id.breadcrumbs).getChildAt(2).performClick()
        row(activity, "Old")
        assertEquals(listOf(activity.getString(R.string.drive_root), "Docs"), crumbs(activity))
        activity.onBackPressedDispatcher.onBackPressed()
        row(activity, "Docs")

        File(drive, "added.txt").writeText("new")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        row(activity, "added.txt")
        untilOnMain { !swipe.isRefreshing }
    }

    @Test
    fun newFolderFromTheMenuIsMadeOnTheServer() {
        val activity = signedIn()
        menu(activity, R.id.menuNewFolder)
        answer("Plans")
        row(activity, "Plans")
        assertTrue(File(drive, "Plans").isDirectory)
    }

    @Test
    fun renameFromTheActionsSheet() {
        File(drive, "draft.txt").writeText("text")
        val activity = signedIn()
        action(activity, "draft.txt", R.id.actionRename)
        answer("final.txt")
        row(activity, "final.txt")
        assertEquals("text", File(drive, "final.txt").readText())
        assertFalse(File(drive, "draft.txt").exists())
    }

    @Test
    fun uploadFromTheDocumentPicker() {
        val picked = File(Environment.getExternalStorageDirectory(), "Documents/report.txt")
        picked.parentFile!!.mkdirs()
        picked.writeText("quarterly numbers")
        val activity = signedIn()
        activity.findViewById<View>(R.id.uploadFab).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.intent.action.OPEN_DOCUMENT", request.intent.action)
        val uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents/report.txt")
        val result = android.content.Intent().setData(uri)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        row(activity, "report.txt")
        assertEquals("quarterly numbers", File(drive, "report.txt").readText())
    }

    @Test
    fun moveToTrashFromTheActionsSheet() {
        File(drive, "old.txt").writeText("old")
        File(drive, "keep.txt").writeText("keep")
        val activity = signedIn()
        action(activity, "old.txt", R.id.actionTrash)
        untilOnMain({ names(activity).toString() }) { "old.txt" !in names(activity) && "keep.txt" in names(activity) }
        assertFalse(File(drive, "old.txt").exists())
        assertEquals("old", File(drive, ".trash/old.txt").readText())
    }

    @Test
    fun deleteForeverAsksFirst() {
        File(drive, "secret.txt").writeText("x")
        File(drive, "keep.txt").writeText("keep")
        val activity = signedIn()
        action(activity, "secret.txt", R.id.actionDelete)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.delete_confirm_title), title(confirm))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        untilOnMain({ names(activity).toString() }) { names(activity) == listOf("keep.txt") }
        assertFalse(File(drive, "secret.txt").exists())
        assertFalse(File(drive, ".trash").exists())
    }

    @Test
    fun searchByNameOpensTheFoldersFile() {
        File(drive, "Work/Q3").mkdirs()
        File(drive, "Work/Q3/budget.xlsx").writeText("b")
        val activity = signedIn()
        menu(activity, R.id.menuSearch)
        answer("budget")
        untilOnMain { (ShadowDialog.getLatestDialog() as AlertDialog).listView != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        row(activity, "budget.xlsx")
        assertEquals(listOf(activity.getString(R.string.drive_root), "Work", "Q3"), crumbs(activity))
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("actions") != null }
    }

    @Test
    fun keyboardShortcutsReachTheDrive() {
        File(drive, "gone.txt").writeText("g")
        val activity = signedIn()
        fun press(code: Int, meta: Int = 0) =
            activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))

        val groups = mutableListOf<KeyboardShortcutGroup>()
        activity.onProvideKeyboardShortcuts(groups, null, 0)
        assertEquals(listOf(KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_FORWARD_DEL),
            groups.last().items.map { it.keycode })

        assertTrue(press(KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON))
        answer("ByKeys")
        row(activity, "ByKeys")
        assertTrue(press(KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON))
        assertEquals(activity.getString(R.string.platform_search), title(ShadowDialog.getLatestDialog() as AlertDialog))
        ShadowDialog.getLatestDialog().dismiss()

        File(drive, "fresh.txt").writeText("f")
        assertTrue(press(KeyEvent.KEYCODE_F5))
        row(activity, "fresh.txt")
        row(activity, "gone.txt").performContextClick()
        assertTrue(press(KeyEvent.KEYCODE_FORWARD_DEL))
        untilOnMain({ names(activity).toString() }) { "gone.txt" !in names(activity) }
        assertTrue(File(drive, ".trash/gone.txt").exists())
    }
}
