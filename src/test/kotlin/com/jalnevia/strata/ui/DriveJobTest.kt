/*
 * Drives the Files screen of StrataActivity under Robolectric against a StubServer whose drive
 * directory each test fills before signing in. Every test gets its own server and drive through
 * the instance fields, and stop shuts the activity, the drive access and the server in that order
 * afterwards. Helpers find list rows by their shown name, open the per-file actions sheet, answer
 * text dialogs and read the breadcrumbs. Each user step is followed by an untilOnMain wait on the
 * screen or on the drive files. The first group of tests covers whole jobs such as browsing,
 * upload, trash, search, shortcuts, preview, download and offline copies; the second covers the
 * refusals and edge cases those jobs rely on.
 */
package com.jalnevia.strata.ui

import android.app.Activity
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.testing.AppLaunch
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.untilOnMain
import com.jalnevia.strata.ui.viewer.ViewerAdapter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The Files screen's jobs, driven as a user drives them, from the launcher entry against the stub server. */
@RunWith(RobolectricTestRunner::class)
class DriveJobTest {
    /**
     * Built per test instance, so each test starts with a fresh server holding a single account.
     */
    private val server = StubServer("alice:$PASSWORD")
    /**
     * The drive folder for the one account; tests write files here before launch and check it for
     * what the app changed.
     */
    private val drive = File(server.dataDir, "users/alice/drive").apply { mkdirs() }

    /**
     * Set by signedIn so stop can tear down the activity; null when a test never launched it.
     */
    private var launched: ActivityController<out Activity>? = null

    /** Ends the activity too, so none of its background work reaches the next test's drive. */
    @After
    fun stop() {
        // The activity goes down before DriveAccess is reset and the server is closed, so nothing
        // it still runs reaches a closed server.
        launched?.pause()?.stop()?.destroy()
        DriveAccess.reset()
        server.close()
    }

    /** Signs in and turns down the first-run backup offer with Back, as a user who came for their files. */
    private fun signedIn(): StrataActivity {
        val activity = AppLaunch.start(server).also { launched = it }.get() as StrataActivity
        AppLaunch.signIn(activity, "alice", PASSWORD)
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("backup_setup") != null }
        activity.onBackPressedDispatcher.onBackPressed()
        // The overlay going away marks the end of the post-sign-in load, after which the list can
        // be read.
        untilOnMain { activity.findViewById<View>(R.id.overlay).visibility == View.GONE }
        return activity
    }

    /**
     * Reads names only from rows the RecyclerView has laid out as children, so entries scrolled
     * out of view are not included.
     */
    private fun names(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    /** The list's row for [name], once it shows. */
    private fun row(activity: Activity, name: String): View {
        // Waits for the name first, so the lookup below cannot fail on a list that has not loaded
        // yet.
        untilOnMain({ names(activity).toString() }) { name in names(activity) }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name).text == name }
    }

    private fun untilShown(activity: Activity, text: String) =
        untilOnMain({ AppLaunch.screenText(activity) }) { AppLaunch.screenText(activity).contains(text) }

    private fun crumbs(activity: Activity): List<String> {
        val bar = activity.findViewById<LinearLayout>(R.id.breadcrumbs)
        // The bar alternates crumbs and › separators; dropping the separators leaves one entry per
        // level, such as drive root, Docs, Old.
        return (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text.toString() }.filter { it != "›" }
    }

    private fun menu(activity: Activity, id: Int) =
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /** Types [text] into the latest text dialog and presses its positive button. */
    private fun answer(text: String) {
        // Expects the newest dialog to be an AlertDialog whose input field has the id input, as
        // the new folder, rename and search prompts do.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Opens the file actions sheet from [name]'s more button and taps the action [id]. */
    private fun action(activity: StrataActivity, name: String, id: Int) {
        // Waits for the previous actions sheet to be gone, so the tag lookup below cannot return
        // the old one.
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("actions") == null }
        row(activity, name).findViewById<View>(R.id.more).performClick()
        untilOnMain { (activity.supportFragmentManager.findFragmentByTag("actions") as? DialogFragment)?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("actions") as DialogFragment
        // Requires the action to be visible before tapping it, so a hidden action fails here
        // instead of being clicked.
        assertTrue(sheet.requireView().findViewById<View>(id).isShown)
        sheet.requireView().findViewById<View>(id).performClick()
    }

    /** Previews [name] from its actions sheet; the preview screen's view. */
    private fun preview(activity: StrataActivity, name: String): View {
        // Same guard as in action: a preview left from a previous call must be closed before a new
        // one is looked up by tag.
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("preview") == null }
        action(activity, name, R.id.actionPreview)
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("preview")?.view?.isShown == true }
        return activity.supportFragmentManager.findFragmentByTag("preview")!!.requireView()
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

        // With the bar showing root, ›, Docs, ›, Old, child 2 is the Docs crumb, so tapping it
        // lists Docs and leaves two crumbs.
        activity.findViewById<LinearLayout>(R.id.breadcrumbs).getChildAt(2).performClick()
        row(activity, "Old")
        assertEquals(listOf(activity.getString(R.string.drive_root), "Docs"), crumbs(activity))
        // Back from Docs returns to the root listing, which is why Docs is then visible as a row
        // again.
        activity.onBackPressedDispatcher.onBackPressed()
        row(activity, "Docs").performClick()
        row(activity, "Old")
        // The Up button has no id of its own here, so it is found as the only toolbar ImageButton
        // drawing the navigation icon; single fails if there are none or several.
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .single { it is ImageButton && it.drawable === toolbar.navigationIcon }.performClick()
        row(activity, "Docs")
        assertEquals(listOf(activity.getString(R.string.drive_root)), crumbs(activity))

        File(drive, "added.txt").writeText("new")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Pull-to-refresh cannot be swiped in this environment, so the test sets the refreshing
        // state and calls the layout's private listener, as the gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        row(activity, "added.txt")
        // The spinner must turn off once the reload finishes, not stay on.
        untilOnMain { !swipe.isRefreshing }
    }

    @Test
    fun newFolderFromTheMenuIsMadeOnTheServer() {
        val activity = signedIn()
        menu(activity, R.id.menuNewFolder)
        answer("Plans")
        row(activity, "Plans")
        // The folder must exist on the server's drive, not only as a row in the list.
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
        // A rename moves the content under the new name and leaves nothing at the old one.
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
        // The result is a document URI on external storage pointing at the file written above, so
        // the app reads it through the content resolver.
        val uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents/report.txt")
        val result = Intent().setData(uri)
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
        // keep.txt must still be listed, so an empty list cannot pass as a successful removal.
        untilOnMain({ names(activity).toString() }) { "old.txt" !in names(activity) && "keep.txt" in names(activity) }
        assertFalse(File(drive, "old.txt").exists())
        // Trashing moves the file into the drive's .trash folder with its content unchanged.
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
        // Deleting forever removes the file without creating a .trash folder.
        assertFalse(File(drive, ".trash").exists())
    }

    @Test
    fun searchByNameOpensTheFoldersFile() {
        File(drive, "Work/Q3").mkdirs()
        File(drive, "Work/Q3/budget.xlsx").writeText("b")
        val activity = signedIn()
        menu(activity, R.id.menuSearch)
        answer("budget")
        // Searching replaces the prompt with a results dialog; the test waits until the newest
        // dialog has a list before choosing the first hit.
        untilOnMain { (ShadowDialog.getLatestDialog() as AlertDialog).listView != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        row(activity, "budget.xlsx")
        assertEquals(listOf(activity.getString(R.string.drive_root), "Work", "Q3"), crumbs(activity))
        // Opening a search hit also brings up the actions sheet for that file.
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("actions") != null }
    }

    @Test
    fun keyboardShortcutsReachTheDrive() {
        File(drive, "gone.txt").writeText("g")
        val activity = signedIn()
        // Sends a key-down with the given meta state straight to the activity and returns whether
        // it was handled.
        fun press(code: Int, meta: Int = 0) =
            activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))

        val groups = mutableListOf<KeyboardShortcutGroup>()
        activity.onProvideKeyboardShortcuts(groups, null, 0)
        // The drive's shortcut group is the last one reported, and it must list upload, new
        // folder, search, refresh and forward delete in this order.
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
        // A context click selects gone.txt, which is the file Forward Delete then acts on.
        row(activity, "gone.txt").performContextClick()
        assertTrue(press(KeyEvent.KEYCODE_FORWARD_DEL))
        untilOnMain({ names(activity).toString() }) { "gone.txt" !in names(activity) }
        // A keyboard delete goes to the trash, as the menu action does, rather than deleting
        // forever.
        assertTrue(File(drive, ".trash/gone.txt").exists())
    }

    @Test
    fun previewShowsTextMarkdownAndImages() {
        File(drive, "notes.txt").writeText("plain notes")
        File(drive, "readme.md").writeText("# Title\n\nSome **bold** words")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(drive, "pic.png"))
        val activity = signedIn()
        assertEquals("plain notes", preview(activity, "notes.txt").findViewById<TextView>(R.id.textView).text.toString())
        activity.onBackPressedDispatcher.onBackPressed()
        val markdown = preview(activity, "readme.md").findViewById<TextView>(R.id.markdownView)
        assertTrue(markdown.isShown)
        // Rendered markdown drops the heading and bold markers, leaving only the words and the
        // blank line between them.
        assertEquals("Title\n\nSome bold words", markdown.text.toString().trim())
        activity.onBackPressedDispatcher.onBackPressed()
        val image = preview(activity, "pic.png").findViewById<ImageView>(R.id.imageView)
        assertTrue(image.isShown)
        // The preview shows the 40 by 30 image at its own 40-pixel width.
        assertEquals(40, image.drawable.intrinsicWidth)
    }

    @Test
    fun openWithHandsThePreviewToAChooser() {
        File(drive, "notes.txt").writeText("plain notes")
        val activity = signedIn()
        preview(activity, "notes.txt").findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuOpenWith, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual view intent, which must point at the app's own files
        // provider with a text type.
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.jalnevia.strata.files", view.data!!.authority)
        assertEquals("text/plain", view.type)
        // Reading the wrapped URI through the content resolver must return the file's content.
        assertEquals("plain notes", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun downloadSavesToThePublicDownloads() {
        File(drive, "report.pdf").writeText("pdf bytes")
        val activity = signedIn()
        action(activity, "report.pdf", R.id.actionDownload)
        untilShown(activity, "Downloaded to")
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // Finds the saved file in MediaStore downloads by its display name and takes the id of the
        // first match.
        val id = activity.contentResolver.query(downloads, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf("report.pdf"), null)!!.use { it.moveToFirst(); it.getLong(0) }
        val saved = activity.contentResolver.openInputStream(ContentUris.withAppendedId(downloads, id))!!
        assertEquals("pdf bytes", saved.reader().readText())
    }

    @Test
    fun availableOfflineThenRemoveTheCopy() {
        File(drive, "map.txt").writeText("route")
        val activity = signedIn()
        action(activity, "map.txt", R.id.actionOffline)
        untilOnMain { activity.isAvailableOffline("map.txt") }
        action(activity, "map.txt", R.id.actionOfflineRemove)
        // Removing the copy takes effect at once, without waiting.
        assertFalse(activity.isAvailableOffline("map.txt"))
        // action asserts the offline action is visible, so this confirms the sheet offers it again
        // after removal.
        action(activity, "map.txt", R.id.actionOffline)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tappingAnImageOpensTheViewer() {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(drive, "pic.png"))
        val activity = signedIn()
        row(activity, "pic.png").performClick()
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("viewer")?.view?.isShown == true }
        val pager = activity.findViewById<ViewPager2>(R.id.vwPager)
        // The first page can show before its full image has loaded; the wait holds until the page
        // holder reports the full bitmap at 40 pixels wide.
        untilOnMain {
            ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0) as? ViewerAdapter.PageHolder)
                ?.takeIf { it.hasFull }?.image?.bitmap?.width == 40
        }
        assertTrue(AppLaunch.screenText(activity), AppLaunch.screenText(activity).contains("pic.png"))
    }

    // ---- the rules those jobs rest on ----

    @Test
    fun aFolderNameWithASlashIsRefusedBeforeAnyRequest() {
        val activity = signedIn()
        menu(activity, R.id.menuNewFolder)
        // A slash in the name must be refused with a message before any folder is made, so no
        // folder a appears on the drive.
        answer("a/b")
        untilShown(activity, "Folder names cannot be empty or contain slashes")
        assertFalse(File(drive, "a").exists())
    }

    @Test
    fun renamingOntoATakenNameShowsTheServersRefusal() {
        File(drive, "draft.txt").writeText("draft")
        File(drive, "notes.txt").writeText("notes")
        val activity = signedIn()
        action(activity, "draft.txt", R.id.actionRename)
        answer("notes.txt")
        untilShown(activity, "notes.txt already exists")
        // A refused rename leaves both files with their original content.
        assertEquals("draft", File(drive, "draft.txt").readText())
        assertEquals("notes", File(drive, "notes.txt").readText())
        // The server's refusal must not be treated as a failed login and sign the user out.
        assertTrue(activity.viewModel.isSignedIn())
    }

    @Test
    fun aSecondDownloadOfTheSameNameReportsTheNameDownloadsGaveIt() {
        File(drive, "report.pdf").writeText("pdf bytes")
        val activity = signedIn()
        action(activity, "report.pdf", R.id.actionDownload)
        // The first download is saved under its own name in Download.
        untilShown(activity, activity.getString(R.string.downloaded_to, "Download/report.pdf"))
        action(activity, "report.pdf", R.id.actionDownload)
        // A second save of the same name is given the name report (1).pdf, and the message must
        // report that name rather than the requested one.
        untilShown(activity, activity.getString(R.string.downloaded_to, "Download/report (1).pdf"))
    }

    @Test
    fun shortcutsWaitWhileAScreenCoversTheDrive() {
        File(drive, "notes.txt").writeText("plain notes")
        val activity = signedIn()
        preview(activity, "notes.txt")
        val shown = ShadowDialog.getLatestDialog()
        // While the preview covers the drive, Ctrl+N is not handled and no new folder dialog
        // opens; the newest dialog is still the one shown before.
        assertFalse(activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N, 0, KeyEvent.META_CTRL_ON)))
        assertTrue(ShadowDialog.getLatestDialog() === shown)
    }
}
