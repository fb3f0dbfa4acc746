/*
 * Shared helpers for this package's UI tests, followed by `ShareJobTest`, which drives sharing
 * through the app against a stub server. `signedIn` seeds drive files, starts and signs in, turns
 * down the backup offer and waits for the file list. `serverState`, `serverCall`, `json` and
 * `upload` read the server's saved state or make set-up calls straight to it with OkHttp. `menu`,
 * `fileAction`, `sheet`, `rows`, `answer` and `text` tap the UI and read text back from it. A
 * typical test seeds state, signs in, opens the share sheet through a file's actions, acts, and
 * then polls with `untilOnMain` until the screen or the server's `state.json` agrees.
 */
package com.jalnevia.strata.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.testing.AppLaunch
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the app against [server] with [files] (path to text) in alice's drive and signs alice in. */
internal fun signedIn(server: StubServer, vararg files: Pair<String, String>): StrataActivity {
    // Parent folders are created first so nested paths such as `Team/x.txt` can be written.
    files.forEach { (path, text) -> File(server.dataDir, "users/alice/drive/$path").apply { parentFile!!.mkdirs() }.writeText(text) }
    val activity = AppLaunch.start(server).get() as StrataActivity
    AppLaunch.signIn(activity, "alice", PASSWORD)
    // The first-run backup offer comes up after sign-in; Back turns it down, as a user who came for their files.
    untilOnMain { activity.supportFragmentManager.findFragmentByTag("backup_setup") != null }
    activity.onBackPressedDispatcher.onBackPressed()
    // Waits for the overlay to be gone after Back, so later taps reach the file list.
    untilOnMain { activity.findViewById<View>(R.id.overlay).visibility == View.GONE }
    val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
    // Counts distinct top-level entries: "a.txt" and "b.txt" give 2, while "Team/x" and "Team/y"
    // give 1. The wait ends when both the adapter and the laid-out children match, so rows are
    // bound before tests look for them by name.
    val top = files.map { it.first.substringBefore('/') }.toSet().size
    untilOnMain({ AppLaunch.screenText(activity) }) { list.adapter!!.itemCount == top && list.childCount == top }
    return activity
}

/** [user]'s record in the stub server's state. */
internal fun serverState(server: StubServer, user: String = "alice"): JsonObject =
    JsonParser.parseString(File(server.dataDir, "state.json").readText()).asJsonObject
        .getAsJsonObject("users").getAsJsonObject(user)

/** A set-up call straight to the stub server as [token]'s user (not through the app). */
internal fun serverCall(server: StubServer, token: String, path: String, body: RequestBody? = null): JsonObject {
    // OkHttp sends GET by default, so the call is a POST only when a body is given; `use` closes
    // the response after its body is parsed.
    val request = Request.Builder().url("${server.baseUrl}/$path").header("Authorization", "Bearer $token")
        .apply { if (body != null) post(body) }.build()
    return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
}

internal fun json(text: String) = text.toRequestBody("application/json".toMediaType())

internal fun upload(server: StubServer, token: String, name: String, text: String) = serverCall(server, token, "upload.runic?path=",
    MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name, text.toRequestBody()).build())

/**
 * Throws if no session exists, so it is only valid after sign-in.
 */
internal fun token(activity: StrataActivity) = activity.viewModel.currentSession!!.accessToken

/** Taps the toolbar's menu item [id] and waits for the screen pushed under [tag]. */
internal fun menu(activity: StrataActivity, id: Int, tag: String): Fragment {
    // The toolbar is looked up inside the app bar, so a view with the same id elsewhere on screen
    // is not picked.
    activity.findViewById<ViewGroup>(R.id.appBar).findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    // Waits for the fragment's view, not just the fragment, so callers can read widgets from it at
    // once.
    untilOnMain { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
    return activity.supportFragmentManager.findFragmentByTag(tag)!!
}

/** Opens the file actions sheet of the drive row [name] (its ⋮) and taps [action]. */
internal fun fileAction(activity: StrataActivity, name: String, action: Int) {
    val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
    // `single` throws unless exactly one bound row carries this name.
    rows(list).single { it.findViewById<TextView>(R.id.name).text == name }.findViewById<View>(R.id.more).performClick()
    val sheet = sheet(activity, "actions")
    sheet.findViewById<View>(action).performClick()
}

/** The view of the sheet or screen under [tag], once it shows. */
internal fun sheet(activity: StrataActivity, tag: String): View {
    // Waits until the view is shown, not merely created.
    untilOnMain { activity.supportFragmentManager.findFragmentByTag(tag)?.view?.isShown == true }
    return activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
}

/**
 * Direct children only; `text` does the recursion.
 */
internal fun rows(group: ViewGroup): List<View> = (0 until group.childCount).map { group.getChildAt(it) }

/** Taps [button] of the latest dialog. */
internal fun answer(button: Int = DialogInterface.BUTTON_POSITIVE) {
    // Runs pending main-looper work first so a dialog shown by a posted task exists; the cast
    // fails if the latest dialog is not an `AlertDialog`.
    shadowOf(Looper.getMainLooper()).idle()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
}

/**
 * Joins one line per direct child, descending into nested groups, with non-text views giving empty
 * lines; a group holding a single `TextView` therefore yields just that view's text.
 */
internal fun text(view: View): String = rows(view as ViewGroup).joinToString("\n") {
    if (it is ViewGroup) text(it) else (it as? TextView)?.text?.toString().orEmpty()
}

/** Sharing through the UI: the share sheet's link and people tabs, all links, shared with me. */
@RunWith(RobolectricTestRunner::class)
class ShareJobTest {
    private fun clip(activity: StrataActivity) =
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!

    private fun links(server: StubServer) = serverState(server).getAsJsonArray("links").map { it.asJsonObject }

    /**
     * The password defaults to empty, and the wait for the result panel makes each call finish its
     * link before the next starts.
     */
    private fun createLink(sheet: View, password: String = "") {
        sheet.findViewById<TextView>(R.id.passwordInput).text = password
        sheet.findViewById<View>(R.id.createLinkButton).performClick()
        untilOnMain { sheet.findViewById<View>(R.id.linkResult).isShown }
    }

    @Test
    fun createsALinkWithExpiryCapPasswordAndLabelAndCopiesIt() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server, "report.txt" to "numbers")
        fileAction(activity, "report.txt", R.id.actionShare)
        val sheet = sheet(activity, "share")
        // Waits for the view model's policy before touching the link options.
        untilOnMain { activity.viewModel.policy.value != null }
        // The expiry chip at index 1 gives 86,400 seconds, one day, as the assertion below checks
        // within 5 seconds.
        sheet.findViewById<ViewGroup>(R.id.expiryChips).getChildAt(1).performClick()
        sheet.findViewById<TextView>(R.id.maxDownloadsInput).text = "3"
        sheet.findViewById<TextView>(R.id.labelInput).text = "For Bob"
        createLink(sheet, password = "secret77")
        val url = sheet.findViewById<TextView>(R.id.linkUrl).text.toString()
        assertEquals("Strata link", clip(activity).description.label)
        assertEquals(url, clip(activity).getItemAt(0).text)
        val link = links(server).single()
        assertEquals("${server.baseUrl}/s/${link["token"].asString}", url)
        assertEquals(3, link["max_downloads"].asInt)
        assertEquals("For Bob", link["label"].asString)
        assertEquals(86_400.0, link["expires_at"].asDouble - link["created"].asDouble, 5.0)
        // The password is stored as a JSON object, not as the typed string.
        assertTrue(link["password"].isJsonObject)
        assertTrue(sheet.findViewById<TextView>(R.id.linkMeta).text.isNotEmpty())
    }

    @Test
    fun listsThisFilesLinksAndRevokesOne() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server, "a.txt" to "a", "b.txt" to "b")
        // A link on b.txt exists before the sheet opens. The view model holds that one link, yet
        // the a.txt sheet shows its empty message, so the sheet lists only this file's links.
        serverCall(server, token(activity), "share.runic", json("""{"path":"b.txt","ttl_seconds":3600}"""))
        fileAction(activity, "a.txt", R.id.actionShare)
        val sheet = sheet(activity, "share")
        val existing = sheet.findViewById<ViewGroup>(R.id.existingLinks)
        untilOnMain { activity.viewModel.links.value?.size == 1 }
        assertEquals(activity.getString(R.string.share_no_links), text(existing))
        createLink(sheet)
        createLink(sheet)
        // Waits until both rows carry a revoke button, so they are link rows and not the empty
        // message.
        untilOnMain { existing.childCount == 2 && rows(existing).all { it.findViewById<View>(R.id.revokeButton) != null } }
        rows(existing)[0].findViewById<View>(R.id.revokeButton).performClick()
        answer()
        untilOnMain({ text(existing) }) { links(server).count { it["revoked"].asBoolean } == 1 }
        // Server order is the b.txt link, then a.txt's two links; revoking the sheet's first row
        // revokes the middle entry, giving false, true, false.
        assertEquals(listOf(false, true, false), links(server).map { it["revoked"].asBoolean })
        untilOnMain({ text(existing) }) { text(existing).contains("Revoked", ignoreCase = true) }
    }

    @Test
    fun sharesWithAUserAndRemovesTheGrant() = StubServer("alice:$PASSWORD", "bob:$PASSWORD").use { server ->
        val activity = signedIn(server, "plan.txt" to "steps")
        fileAction(activity, "plan.txt", R.id.actionShare)
        val sheet = sheet(activity, "share")
        // Tab 1 is the people tab; the access chip at index 2 gives a 7-day grant, and the write
        // option is stored as "rw".
        sheet.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        sheet.findViewById<TextView>(R.id.usernameInput).text = "bob"
        sheet.findViewById<View>(R.id.permissionWrite).performClick()
        sheet.findViewById<ViewGroup>(R.id.accessChips).getChildAt(2).performClick()
        sheet.findViewById<TextView>(R.id.noteInput).text = "for the meeting"
        sheet.findViewById<View>(R.id.shareUserButton).performClick()
        val grants = sheet.findViewById<ViewGroup>(R.id.existingGrants)
        untilOnMain({ text(grants) }) { text(grants).contains("bob") }
        val grant = serverState(server).getAsJsonObject("grants").getAsJsonObject("plan.txt").getAsJsonObject("bob")
        assertEquals("rw", grant["permission"].asString)
        assertEquals("for the meeting", grant["note"].asString)
        assertEquals(7 * 86_400.0, grant["expires_at"].asDouble - grant["shared_at"].asDouble, 5.0)
        rows(grants).single().findViewById<View>(R.id.removeButton).performClick()
        answer()
        untilOnMain({ text(grants) }) { text(grants) == activity.getString(R.string.share_no_grants) }
        // Removing the only grant drops the file's entry from `grants` altogether.
        assertFalse(serverState(server).getAsJsonObject("grants").has("plan.txt"))
    }

    @Test
    fun allLinksFiltersCountsCopiesAndRevokes() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server, "a.txt" to "a", "b.txt" to "b")
        // One revoked link on a.txt and one live, labelled link on b.txt give the summary its
        // counts.
        val old = serverCall(server, token(activity), "share.runic", json("""{"path":"a.txt","ttl_seconds":3600}"""))
        serverCall(server, token(activity), "sharing/revoke.runic", json("""{"id":"${old["id"].asString}"}"""))
        serverCall(server, token(activity), "share.runic", json("""{"path":"b.txt","ttl_seconds":3600,"label":"live one"}"""))
        val screen = menu(activity, R.id.menuLinks, "links").requireView()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        untilOnMain({ text(screen) }) { list.childCount == 2 }
        // The count string is formatted with 1, 2 and 200.
        assertEquals(activity.getString(R.string.links_count, 1, 2, 200), screen.findViewById<TextView>(R.id.summary).text)
        screen.findViewById<View>(R.id.filterInactive).performClick()
        untilOnMain({ text(screen) }) { list.childCount == 1 && text(list).contains("a.txt") }
        screen.findViewById<View>(R.id.filterActive).performClick()
        untilOnMain({ text(screen) }) { list.childCount == 1 && text(list).contains("live one") }
        list.getChildAt(0).findViewById<View>(R.id.copyButton).performClick()
        // Copy puts the live link's URL on the clipboard, ending in the token of the second server
        // entry.
        assertTrue(clip(activity).getItemAt(0).text.endsWith(links(server)[1]["token"].asString))
        list.getChildAt(0).findViewById<View>(R.id.revokeButton).performClick()
        answer()
        // Once the live link is revoked, the active filter leaves nothing, so the empty state
        // shows.
        untilOnMain({ text(screen) }) { links(server).all { it["revoked"].asBoolean } }
        untilOnMain({ text(screen) }) { screen.findViewById<View>(R.id.emptyState).isShown }
    }

    @Test
    fun sharedWithMeOpensAnotherUsersFolderReadOnly() = StubServer("alice:$PASSWORD", "bob:$PASSWORD").use { server ->
        File(server.dataDir, "users/bob/drive/Team").mkdirs()
        File(server.dataDir, "users/bob/drive/Team/agenda.txt").writeText("1. budget")
        val activity = signedIn(server, "mine.txt" to "x")
        // The second user's token comes from a raw auth call, so the share is made as that user
        // and not through the app.
        val bob = JsonParser.parseString(OkHttpClient().newCall(Request.Builder().url("${server.baseUrl}/auth.runic")
            .post(json("""{"username":"bob","password":"$PASSWORD","provider":"native"}""")).build()).execute().body!!.string())
            .asJsonObject["access_token"].asString
        serverCall(server, bob, "share/user.runic", json("""{"path":"Team","username":"alice","permission":"r","note":"weekly"}"""))
        val screen = menu(activity, R.id.menuShared, "shared").requireView()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        untilOnMain({ text(screen) }) { list.childCount == 1 }
        assertTrue(text(list), text(list).contains(activity.getString(R.string.shared_by, "bob")))
        assertTrue(text(list).contains("weekly"))
        // Opening the shared row browses the other user's folder; the location's owner names them,
        // and the actions sheet offers download only.
        list.getChildAt(0).performClick()
        val drive = activity.findViewById<RecyclerView>(R.id.recyclerView)
        untilOnMain({ AppLaunch.screenText(activity) }) { drive.childCount == 1 && text(drive).contains("agenda.txt") }
        assertEquals("bob", activity.viewModel.location.value!!.owner)
        rows(drive).single().findViewById<View>(R.id.more).performClick()
        val actions = sheet(activity, "actions")
        assertTrue(actions.findViewById<View>(R.id.actionDownload).isShown)
        listOf(R.id.actionShare, R.id.actionRename, R.id.actionTrash, R.id.actionDelete, R.id.actionVersions)
            .forEach { assertFalse(actions.findViewById<View>(it).isShown) }
    }

    @Test
    fun refusalsAreShownWhereTheyWereTyped() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server, "plan.txt" to "steps")
        fileAction(activity, "plan.txt", R.id.actionShare)
        val sheet = sheet(activity, "share")
        untilOnMain { activity.viewModel.policy.value != null }
        // Both refusals below are checked right after the tap, with no waiting, so they are
        // decided in the app before any server call; "Alice" is refused as the signed-in account
        // despite the different case.
        sheet.findViewById<TextView>(R.id.passwordInput).text = "abc"
        sheet.findViewById<View>(R.id.createLinkButton).performClick()
        assertEquals("Link passwords need at least 6 characters", sheet.findViewById<TextView>(R.id.linkError).text)
        sheet.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        sheet.findViewById<TextView>(R.id.usernameInput).text = "Alice"
        sheet.findViewById<View>(R.id.shareUserButton).performClick()
        assertEquals("That is your own account", sheet.findViewById<TextView>(R.id.peopleError).text)
        // The server's refusal reaches the screen as a snackbar, which a later one may replace within
        // one turn of the looper; the messages the view model hands the screen are read instead.
        val said = mutableListOf<String>()
        // Records the text of every `UiEvent.Message` the view model emits while the screen is
        // observed.
        activity.viewModel.events.observe(activity) { (it.peek() as? UiEvent.Message)?.let { m -> said += m.text } }
        sheet.findViewById<TextView>(R.id.usernameInput).text = "carol"
        sheet.findViewById<View>(R.id.shareUserButton).performClick()
        untilOnMain({ said.toString() }) { "There is no user carol" in said }
        // `has` is checked first, so a state with no links or grants key counts as nothing
        // created.
        assertFalse(serverState(server).has("links") && serverState(server).getAsJsonArray("links").size() > 0)
        assertFalse(serverState(server).has("grants") && serverState(server).getAsJsonObject("grants").size() > 0)
    }
}
