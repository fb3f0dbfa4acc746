/*
 * Exercises the account features of StrataActivity under Robolectric against a StubServer. Each
 * test first seeds the server's data directory with drive files, a downloads manifest or a client
 * config, and closes the server through use when it ends. Most tests start from signedIn, which
 * launches the app, signs in, turns down the backup offer and waits for the account to load; they
 * then act through toolbar menu items, sheet buttons and dialogs. Each asynchronous step is
 * awaited with untilOnMain on a UI or file condition. Results are checked on screen and in the
 * server's state.json or drive files.
 */
package com.jalnevia.strata.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.materialswitch.MaterialSwitch
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.account.StrataAccountActivity
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.data.phoneFile
import com.jalnevia.strata.testing.AppLaunch
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.WorkRuns
import com.jalnevia.strata.testing.untilOnMain
import com.jalnevia.strata.ui.sheets.AccountSheet
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The account sheet, the update prompt, the vault tools and the account events banner, from the drive screen. */
@RunWith(RobolectricTestRunner::class)
class AccountJobTest {
    /**
     * Launches against the given server and returns only once loading has settled and an account
     * is present, so callers can open account-dependent menus straight away.
     */
    private fun signedIn(server: StubServer): StrataActivity {
        val activity = AppLaunch.start(server).get() as StrataActivity
        AppLaunch.signIn(activity, "alice", PASSWORD)
        // The first-run backup offer comes up after sign-in; Back turns it down before the test goes on.
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("backup_setup") != null }
        activity.onBackPressedDispatcher.onBackPressed()
        // Both conditions are needed: loading can be false before the account value arrives, and
        // the tests read account data right after this returns.
        untilOnMain { activity.viewModel.loading.value == false && activity.viewModel.account.value != null }
        return activity
    }

    /**
     * Runs the toolbar menu item's action directly, as a tap on it would, without needing the
     * overflow to be shown.
     */
    private fun StrataActivity.menu(id: Int) =
        findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    /**
     * Opens the account sheet and returns its root view once the fragment tagged "account" has
     * one. Tests call it again before each button, so every click starts from a freshly shown
     * sheet.
     */
    private fun StrataActivity.accountSheet(): View {
        menu(R.id.menuAccount)
        untilOnMain { (supportFragmentManager.findFragmentByTag("account") as? AccountSheet)?.view != null }
        return supportFragmentManager.findFragmentByTag("account")!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the newest dialog is a showing AlertDialog and returns it; what only names the
     * dialog in the message lambda given to the wait.
     */
    private fun latestDialog(what: String): AlertDialog {
        untilOnMain({ "no $what" }) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Writes the downloads manifest offering version 1.8.0 (code 15); release is spliced in after
     * the notes inside the android object. An empty string gives a plain offer, and
     * ,"min_supported":"1.8.0" turns it into a required update.
     */
    private fun manifest(server: StubServer, release: String) = File(server.dataDir, "downloads-manifest.json")
        .writeText("""{"schema":"strata-downloads/1","clients":{"android":{"version":"1.8.0","version_code":15,
            "url":"/downloads/strata-1.8.0.apk","notes":"Faster uploads"$release}}}""")

    /**
     * Reads the server's whole state file as text; the tests match JSON fragments in it rather
     * than parsing it.
     */
    private fun state(server: StubServer) = File(server.dataDir, "state.json").readText()

    @Test
    fun accountSheetShowsTheAccountAndItsButtonsOpenWhatTheyName() = StubServer("alice:$PASSWORD").use { server ->
        File(server.dataDir, "users/alice/drive/big.bin").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(300_000))
        val activity = signedIn(server)
        val sheet = activity.accountSheet()
        // The breakdown fills in after the sheet appears, so the test waits for it to be shown
        // before reading any field.
        untilOnMain({ sheet.text(R.id.usageBreakdown) }) { sheet.findViewById<View>(R.id.usageBreakdown).isShown }
        assertEquals("alice", sheet.text(R.id.displayName))
        assertTrue(sheet.text(R.id.server), sheet.text(R.id.server).contains(server.origin.removePrefix("http://")))
        assertTrue(sheet.text(R.id.version), sheet.text(R.id.version).contains("1.7.0"))
        assertEquals(activity.getString(R.string.account_key_ok), sheet.text(R.id.keyState))
        assertTrue(sheet.text(R.id.usageBreakdown), sheet.text(R.id.usageBreakdown).contains("293"))
        assertTrue(sheet.text(R.id.quotaText), sheet.text(R.id.quotaText).contains("293"))

        sheet.findViewById<View>(R.id.vaultButton).performClick()
        // The vault button moves to a bottom sheet on the activity rather than a new screen; Back
        // then collapses it so the account sheet can be opened again.
        untilOnMain { BottomSheetBehavior.from(activity.findViewById<View>(R.id.vaultSheet)).state == BottomSheetBehavior.STATE_EXPANDED }
        activity.onBackPressedDispatcher.onBackPressed()
        activity.accountSheet().findViewById<View>(R.id.settingsButton).performClick()
        assertTrue(latestDialog("settings").findViewById<View>(R.id.serverUrlInput) != null)
        latestDialog("settings").dismiss()
        activity.accountSheet().findViewById<View>(R.id.nbAccountButton).performClick()
        // The account button is expected to start StrataAccountActivity, read from the intent
        // Robolectric recorded rather than from a running activity.
        assertEquals(StrataAccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.accountSheet().findViewById<View>(R.id.signOutButton).performClick()
        untilOnMain { activity.findViewById<View>(R.id.signInButton)?.isShown == true }
    }

    @Test
    fun aNewerVersionIsOfferedAfterSignInAndAgainFromCheckForUpdate() = StubServer("alice:$PASSWORD").use { server ->
        manifest(server, "")
        val activity = signedIn(server)
        // The offer comes up on its own after sign-in because the manifest's version is newer than
        // the installed 1.7.0.
        val prompt = latestDialog("update prompt")
        assertTrue(prompt.text(androidx.appcompat.R.id.alertTitle).contains("1.8.0"))
        assertTrue(prompt.text(android.R.id.message).contains("Faster uploads"))
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button snoozes the offer; 15 is the manifest's version_code, so the stored
        // snooze names exactly that release.
        untilOnMain { activity.viewModel.settings.snoozedVersionCode == 15 }

        activity.accountSheet().findViewById<View>(R.id.updateButton).performClick()
        // The prompt from Check for update must be a new dialog, not the snoozed one, which shows
        // that the button ignores the snooze.
        untilOnMain { ShadowDialog.getLatestDialog() !== prompt && ShadowDialog.getLatestDialog()?.isShowing == true }
        latestDialog("second prompt").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Pulls recorded intents until the first ACTION_VIEW, skipping any others started along
        // the way; generateSequence stops at null, so first throws if no such intent was started.
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // The manifest's relative url is resolved against the server's origin.
        assertEquals(server.origin + "/downloads/strata-1.8.0.apk", opened.data.toString())
    }

    @Test
    fun aRequiredUpdateCannotBeCancelled() = StubServer("alice:$PASSWORD").use { server ->
        manifest(server, ""","min_supported":"1.8.0"""")
        val activity = signedIn(server)
        val prompt = latestDialog("update prompt")
        assertTrue(prompt.text(android.R.id.message).contains(activity.getString(R.string.update_required)))
        // A required update must not be dismissable by Back or by tapping outside it.
        assertFalse(shadowOf(prompt).isCancelable)
    }

    @Test
    fun vaultToolsBootstrapPublishAndInvite() = StubServer("alice:$PASSWORD", "bob:$PASSWORD").use { server ->
        val activity = signedIn(server)
        activity.menu(R.id.menuVault)
        val artifact = activity.findViewById<TextView>(R.id.artifactText)
        activity.findViewById<TextView>(R.id.vaultPassphraseInput).text = "long secret phrase"
        activity.findViewById<View>(R.id.bootstrapVaultButton).performClick()
        // Bootstrapping with a passphrase makes the artifact text announce a vault id beginning
        // vlt_, and the same id prefix must then appear in the server state.
        untilOnMain { artifact.text.startsWith("Secure vault vlt_") }
        assertTrue(state(server).contains("\"vault_id\": \"vlt_"))

        activity.findViewById<View>(R.id.publishButton).performClick()
        // Publishing first asks the user for a file through the system document picker;
        // receiveResult then answers that request with a phone file.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(phoneFile("plan.txt", "the plan")))
        untilOnMain({ artifact.text.toString() }) { artifact.text.contains("/vault/public/") }
        // Cuts the public token out of the shown link: for text ending in
        // /vault/public/TOKEN.ext#rest, the result is TOKEN, since both the first dot and a
        // fragment are trimmed.
        val token = artifact.text.toString().substringAfter("/vault/public/").substringBefore('.').substringBefore('#')
        assertTrue(token, state(server).contains("\"token\": \"$token"))

        activity.findViewById<TextView>(R.id.shareUserInput).text = "bob"
        // The wrapped share key is passed as an opaque base64 string; the server only stores it
        // with the invite.
        activity.findViewById<TextView>(R.id.wrappedShareKeyInput).text = "d3JhcHBlZA=="
        activity.findViewById<View>(R.id.inviteButton).performClick()
        val invites = activity.findViewById<TextView>(R.id.invitesText)
        untilOnMain({ invites.text.toString() }) { invites.text.contains("bob -> vlt_") }
        assertTrue(artifact.text.toString(), artifact.text.startsWith("Invite inv_"))
    }

    @Test
    fun aMassDeleteShowsTheBannerAndRestoreBringsTheFilesBack() =
        StubServer("alice:$PASSWORD", options = listOf("--mass-threshold", "3")).use { server ->
            val names = listOf("a.txt", "b.txt", "c.txt")
            names.forEach { File(server.dataDir, "users/alice/drive/$it").apply { parentFile!!.mkdirs() }.writeText(it) }
            val activity = signedIn(server)
            // A separate repository built on the same context trashes the files, so the activity
            // has to learn of the delete from the server's events rather than from its own
            // actions.
            val other = StrataRepository(activity.applicationContext)
            runBlocking { names.forEach { other.trashFile(it) } }
            val banner = activity.findViewById<View>(R.id.eventBanner)
            untilOnMain { banner.visibility == View.VISIBLE }
            assertTrue(activity.findViewById<TextView>(R.id.eventText).text.contains("a.txt"))
            activity.findViewById<View>(R.id.eventRestore).performClick()
            // Restore hides the banner at once, before the server has finished putting the files
            // back.
            assertEquals(View.GONE, banner.visibility)
            untilOnMain { names.all { File(server.dataDir, "users/alice/drive/$it").isFile } }
            // The restore must also be recorded in the server's state, not only reflected in the
            // drive files.
            untilOnMain { state(server).contains("\"state\": \"restored\"") }
        }

    @Test
    fun serverFeaturesShowPhotosAndOrganizeOnlyWhileSignedIn() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server)
        val menu = activity.findViewById<MaterialToolbar>(R.id.toolbar).menu
        untilOnMain { menu.findItem(R.id.menuPhotos).isVisible && menu.findItem(R.id.menuOrganize).isVisible }
        // Signing out through the view model should hide the server feature items without any menu
        // interaction.
        activity.viewModel.signOut()
        untilOnMain { !menu.findItem(R.id.menuPhotos).isVisible && !menu.findItem(R.id.menuOrganizeHistory).isVisible }
    }

    @Test
    fun clientConfigNoticesShowInTheBanner() = StubServer("alice:$PASSWORD").use { server ->
        File(server.dataDir, "client-config.json")
            .writeText("""{"notices":[{"id":"maint-1","text":"Maintenance tonight at 22:00"}]}""")
        // This test never signs in; the notice banner depends only on the client config the server
        // serves.
        val activity = AppLaunch.start(server).get() as StrataActivity
        // Drives the work with this name to completion here instead of waiting on the app's own
        // scheduling.
        WorkRuns.finish(activity, "strata-client-config-now")
        untilOnMain { activity.findViewById<View>(R.id.noticeBanner).visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.noticeText).text.contains("Maintenance tonight at 22:00"))
    }

    @Test
    fun organizeFromTheMenuAppliesAndTheSnackbarUndoesIt() = StubServer("alice:$PASSWORD").use { server ->
        val inbox = File(server.dataDir, "users/alice/drive/Inbox").apply { mkdirs() }
        listOf("IMG_0001.jpg", "notes.pdf").forEach { File(inbox, it).writeText(it) }
        val activity = signedIn(server)
        activity.openDriveFolder("Inbox")
        // The organize screen works on the current folder, so the test waits until Inbox is both
        // the location and fully loaded.
        untilOnMain { activity.viewModel.location.value?.path == "Inbox" && activity.viewModel.loading.value == false }
        activity.menu(R.id.menuOrganize)
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("organize")?.view != null }
        val screen = activity.supportFragmentManager.findFragmentByTag("organize")!!.requireView()
        screen.findViewById<MaterialSwitch>(R.id.optSort).isChecked = true
        screen.findViewById<View>(R.id.startButton).performClick()
        // The apply button appears only once the run started from the start button has produced a
        // plan, and it may show before it is enabled.
        untilOnMain { screen.findViewById<View>(R.id.applyButton).isShown && screen.findViewById<View>(R.id.applyButton).isEnabled }
        screen.findViewById<View>(R.id.applyButton).performClick()
        // Any change to the folder's listing counts as applied; the exact layout the sort produces
        // is not checked.
        untilOnMain { inbox.list()!!.toSet() != setOf("IMG_0001.jpg", "notes.pdf") }
        untilOnMain { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)?.isShown == true }
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // The undo action must leave exactly the two original names back in Inbox.
        untilOnMain({ inbox.list()!!.joinToString() }) { inbox.list()!!.toSet() == setOf("IMG_0001.jpg", "notes.pdf") }
    }

    /**
     * Only one account exists on this server, so the invite names a user the server does not know.
     */
    @Test
    fun anInviteToAnUnknownUserShowsTheServersRefusal() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server)
        activity.menu(R.id.menuVault)
        activity.findViewById<TextView>(R.id.vaultPassphraseInput).text = "long secret phrase"
        activity.findViewById<View>(R.id.bootstrapVaultButton).performClick()
        untilOnMain { activity.findViewById<TextView>(R.id.artifactText).text.startsWith("Secure vault") }
        activity.findViewById<TextView>(R.id.shareUserInput).text = "carol"
        activity.findViewById<TextView>(R.id.wrappedShareKeyInput).text = "d3JhcHBlZA=="
        activity.findViewById<View>(R.id.inviteButton).performClick()
        untilOnMain {
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.contains("There is no user carol") == true
        }
        // A refused invite must leave no inv_ record in the server state.
        assertFalse(state(server).contains("inv_"))
    }
}
