/*
 * Tests the first-run flow after sign-in under Robolectric against a stub server, checking which
 * of the identity dialog, restore offer and backup setup screen comes up. Server-side state is
 * seeded by raw HTTP posts made as a second device would make them: sign in, register, then begin,
 * fill and finish a snapshot. Local state is seeded by writing the restore hint and backup config
 * into the app's files directory. All seeding happens before `signedIn`, so it is in place when
 * the app starts. Each test then polls the main looper with `untilOnMain` until a fragment tag, a
 * dialog or a file shows the outcome.
 */
package com.jalnevia.strata.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.jalnevia.strata.R
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.testing.AppLaunch
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The first run after sign-in: identity check, restore hint, restore offer, else setup offer (each once). */
@RunWith(RobolectricTestRunner::class)
class FirstRunJobTest {
    /**
     * A getter, so each use reads `AppLaunch.app` at that moment instead of capturing it when the
     * test instance is built.
     */
    private val app get() = AppLaunch.app

    /** One call to the stub server, as another phone of alice's makes it. */
    private fun call(server: StubServer, path: String, body: JSONObject, token: String? = null): JSONObject {
        // Posts `body` as JSON text to `baseUrl/path`, adding a Bearer header only when a token is
        // given; the auth call itself goes without one.
        val http = URL("${server.baseUrl}/$path").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        token?.let { http.setRequestProperty("Authorization", "Bearer $it") }
        // `use` closes the output stream, which completes the request body before the response is
        // read.
        http.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading `inputStream` throws for a response status of 400 or more, so a refused set-up
        // call fails the test here instead of returning an error object.
        return JSONObject(http.inputStream.bufferedReader().readText())
    }

    /** Another phone "old-phone" of alice's, with a finished backup of one photo when [backedUp]. */
    private fun otherPhone(server: StubServer, backedUp: Boolean) {
        // The returned access token is passed to every later call, so the device and snapshot
        // belong to the same user the app signs in as.
        val token = call(server, "auth.runic", JSONObject(mapOf("username" to "alice", "password" to PASSWORD, "provider" to "native")))
            .getString("access_token")
        // With `backedUp` false the device stays registered with no snapshot, which is the state
        // the adopt test needs.
        call(server, "backup/devices/register.runic", JSONObject(mapOf("device_id" to "old-phone", "name" to "Old phone")), token)
        if (!backedUp) return
        // The three snapshot calls must run in this order: begin returns the `snapshot_id`,
        // entries adds one photo of size 3 under the photos set, and finish marks it complete.
        val sid = call(server, "backup/snapshots/begin.runic", JSONObject("""{"device_id":"old-phone","sets":["photos"]}"""), token)
            .getString("snapshot_id")
        call(server, "backup/snapshots/entries.runic",
            JSONObject("""{"snapshot_id":"$sid","entries":[{"set":"photos","path":"DCIM/a.jpg","size":3}]}"""), token)
        call(server, "backup/snapshots/finish.runic", JSONObject("""{"snapshot_id":"$sid","status":"complete"}"""), token)
    }

    /** The restore hint "old-phone" left in this app's files (auto-backup brings it to a new phone). */
    private fun hintFromOldPhone(server: StubServer) = File(app.filesDir, "nb_restore_hint.json").writeText(
        """{"version":1,"server_url":"${server.baseUrl}","username":"alice","device_id":"old-phone",
           "device_name":"Old phone","fingerprint":"another-install","destinations":[],"written_at":1}""",
    )

    /**
     * Null when the config file is missing; `optString` yields an empty string when the key is
     * absent, which is why the cloned test asserts the new id is not "".
     */
    private fun configDeviceId() = File(app.filesDir, "backup/config.json").takeIf { it.exists() }
        ?.let { JSONObject(it.readText()).optString("device_id") }

    /**
     * `also` runs the sign-in and then hands back the same activity, so callers get an already
     * signed-in screen.
     */
    private fun signedIn(server: StubServer): AppCompatActivity =
        (AppLaunch.start(server).get() as AppCompatActivity).also { AppLaunch.signIn(it, "alice", PASSWORD) }

    private fun AppCompatActivity.fragment(tag: String) = supportFragmentManager.findFragmentByTag(tag)

    /**
     * The wait ensures the latest dialog is an `AlertDialog` that is showing, so the cast on
     * return cannot fail on a stale or non-alert dialog.
     */
    private fun identityDialog(): AlertDialog {
        untilOnMain { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The first start offers setup; a second start of the same app must reach the file list with
     * no offer.
     */
    @Test
    fun setupIsOfferedAfterTheFirstSignInOnly() = StubServer("alice:$PASSWORD").use { server ->
        val first = signedIn(server)
        untilOnMain({ AppLaunch.screenText(first) }) { first.fragment("backup_setup") != null }
        val again = AppLaunch.start(server).get() as AppCompatActivity
        untilOnMain({ AppLaunch.screenText(again) }) { again.findViewById<View>(R.id.uploadFab).isShown }
        // Advances the paused main looper by two seconds so any delayed work posted by the screen
        // runs; without it `assertNull` could pass only because an offer had not yet been posted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertNull(again.fragment("backup_setup"))
    }

    @Test
    fun signInWritesTheRestoreHint() = StubServer("alice:$PASSWORD").use { server ->
        signedIn(server)
        val hint = File(app.filesDir, "nb_restore_hint.json")
        // The hint is written asynchronously after sign-in, so the test polls for the file before
        // reading it.
        untilOnMain { hint.exists() }
        val json = JSONObject(hint.readText())
        assertEquals(server.baseUrl, json.getString("server_url"))
        assertEquals("alice", json.getString("username"))
    }

    @Test
    fun anotherPhonesBackupIsOfferedForRestoreThenSetupOnDecline() = StubServer("alice:$PASSWORD").use { server ->
        otherPhone(server, backedUp = true)
        val activity = signedIn(server)
        // Waits for the offer's view, not just the fragment, so the `restoreLater` button exists
        // when it is clicked.
        untilOnMain({ AppLaunch.screenText(activity) }) { activity.fragment("restore_offer")?.view != null }
        assertNull(activity.fragment("backup_setup"))
        activity.fragment("restore_offer")!!.requireView().findViewById<View>(R.id.restoreLater).performClick()
        untilOnMain { activity.fragment("backup_setup") != null }
    }

    /**
     * An old device with no backup, plus a hint naming it and no local config, leads to the adopt
     * dialog; accepting it must both store that device id locally and mark the device with
     * `adopted_at` in the server's `state.json`.
     */
    @Test
    fun adoptingTheOldPhoneClaimsItsBackupsAtTheServer() = StubServer("alice:$PASSWORD").use { server ->
        otherPhone(server, backedUp = false)
        hintFromOldPhone(server)
        signedIn(server)
        val dialog = identityDialog()
        assertEquals(app.getString(R.string.nb_identity_adopt_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        untilOnMain { configDeviceId() == "old-phone" }
        val device = JSONObject(File(server.dataDir, "state.json").readText())
            .getJSONObject("users").getJSONObject("alice").getJSONObject("backup").getJSONObject("devices").getJSONObject("old-phone")
        assertTrue(device.has("adopted_at"))
    }

    @Test
    fun aClonedInstallMintsANewDeviceIdWhenItIsANewPhone() = StubServer("alice:$PASSWORD").use { server ->
        File(app.filesDir, "backup").mkdirs()
        File(app.filesDir, "backup/config.json").writeText("""{"device_id":"old-phone"}""")
        // A local config already holding the hint's device id, alongside a hint from another
        // install, leads to the cloned dialog; accepting it must replace the id with a fresh
        // non-empty one.
        hintFromOldPhone(server)
        signedIn(server)
        val dialog = identityDialog()
        assertEquals(app.getString(R.string.nb_identity_cloned_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        untilOnMain { configDeviceId() != "old-phone" }
        assertNotEquals("", configDeviceId())
    }
}
