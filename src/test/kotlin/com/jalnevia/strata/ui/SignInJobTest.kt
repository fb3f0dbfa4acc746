/*
 * Drives the sign-in screen through its real views against a StubServer, the way a user would, and
 * checks both what the screen shows and what the server or AppSettings hold afterwards. The
 * helpers all look for views in the fragment tagged "signin" first and then fall back to the
 * activity, so one test can keep checking the same ids after the drive screen replaces the form.
 * submit waits until the form is usable, fills in the fields and presses Sign in. Most tests then
 * poll with untilOnMain until the expected screen or notice appears. The final test generates a
 * throwaway certificate and points this JVM's trust store and https proxy at the server, restoring
 * those system properties afterwards.
 */
package com.jalnevia.strata.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.account.StrataAccountActivity
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.testing.AppLaunch
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The sign-in screen's jobs through the UI: password and MFA sign-in, server settings, sign-out, expiry, prefill, add account. */
@RunWith(RobolectricTestRunner::class)
class SignInJobTest {
    /** A view of the sign-in screen, if it shows, else of the drive screen (both hold a noticeText). */
    private fun <T : View> Activity.view(id: Int): T =
        (this as AppCompatActivity).supportFragmentManager.findFragmentByTag("signin")?.view?.findViewById(id) ?: findViewById(id)
    /**
     * isShown is true only when the view and every one of its ancestors are visible, so a view
     * inside a hidden row also counts as not shown; a missing view gives false.
     */
    private fun Activity.shown(id: Int): Boolean {
        val view: View? = (this as AppCompatActivity).supportFragmentManager.findFragmentByTag("signin")?.view?.findViewById(id)
        return (view ?: findViewById<View>(id))?.isShown == true
    }
    /**
     * The button must be both visible and enabled, because it can show while a request is still
     * pending.
     */
    private fun Activity.signInReady() = shown(R.id.signInButton) && view<View>(R.id.signInButton).isEnabled
    private fun Activity.text() = AppLaunch.screenText(this)

    /** Types into the sign-in form and presses Sign in, as a user does. */
    private fun Activity.submit(user: String, password: String, code: String? = null, backup: String? = null) {
        // Waits for a ready form first, so the fields are not typed into while an earlier request
        // is still running.
        untilOnMain({ text() }) { signInReady() }
        view<TextView>(R.id.usernameInput).text = user
        view<TextView>(R.id.passwordInput).text = password
        // A null code or backup leaves that field as it is, so a second submit keeps whatever an
        // earlier step typed there.
        if (code != null) view<TextView>(R.id.mfaInput).text = code
        if (backup != null) view<TextView>(R.id.backupInput).text = backup
        view<View>(R.id.signInButton).performClick()
    }

    /**
     * performIdentifierAction returns false when nothing handles the item, so a menu id that is
     * missing or ignored fails the test here.
     */
    private fun Activity.menu(id: Int) = assertTrue(view<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0))

    /** The dialog just opened, its show listener run (it sets the buttons' handlers). */
    private fun latestDialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The activity returned is already past the sign-in form, with alice's session held by the
     * app.
     */
    private fun signedIn(server: StubServer): Activity =
        AppLaunch.start(server).get().also { AppLaunch.signIn(it, "alice", PASSWORD) }

    /** RFC 6238 code of [key] now, as an authenticator app shows it. */
    private fun totp(key: ByteArray): String {
        // The key is the raw ten-byte secret, not its base32 text.
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        // The counter is the number of whole 30-second steps since the epoch, written as an 8-byte
        // big-endian long, so the code changes every 30 seconds.
        val digest = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
        // The low four bits of the last digest byte give an offset from 0 to 15. HmacSHA1 gives 20
        // bytes, so the four bytes read from that offset always fit.
        val offset = digest.last().toInt() and 15
        // Masking the sign bit gives a non-negative int, and the modulus keeps six digits. For
        // example, 1234567 gives 234567, and 42 is padded to 000042.
        return "%06d".format((ByteBuffer.wrap(digest, offset, 4).int and 0x7fffffff) % 1_000_000)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() = StubServer("alice:$PASSWORD").use { server ->
        val activity = AppLaunch.start(server).get()
        // The server is set up with a different password, so it refuses the sign-in.
        activity.submit("alice", "not it")
        untilOnMain({ activity.text() }) { activity.shown(R.id.noticeText) }
        assertEquals("Wrong username or password", activity.view<TextView>(R.id.noticeText).text.toString())
        // After a failed password the form stays usable, and no code field is shown because this
        // user has no second factor.
        assertTrue(activity.shown(R.id.signInButton))
        assertFalse(activity.shown(R.id.mfaRow))
    }

    // JBSWY3DPEHPK3PXP is base32 for these ten bytes.
    private val secret = "Hello!".toByteArray() + byteArrayOf(0xDE.toByte(), 0xAD.toByte(), 0xBE.toByte(), 0xEF.toByte())

    @Test
    fun mfaUserGetsTheCodeFieldThenSignsInWithTheAuthenticatorCode() =
        StubServer("alice:$PASSWORD:JBFHX9CSUMMI2IFV:bk-1111").use { server ->
            val activity = AppLaunch.start(server).get()
            activity.submit("alice", PASSWORD)
            // The first submit carries no code. Because this user has an authenticator secret, the
            // server asks for one and the code row appears.
            untilOnMain({ activity.text() }) { activity.shown(R.id.mfaRow) }
            assertEquals("Enter the code from your authenticator app", activity.view<TextView>(R.id.noticeText).text.toString())
            // The second submit sends the same credentials with the current code, which is worked
            // out locally from the same secret the server holds.
            activity.submit("alice", PASSWORD, code = totp(secret))
            // The sign-in button disappearing means the drive screen has replaced the form.
            untilOnMain({ activity.text() }) { !activity.shown(R.id.signInButton) }
        }

    @Test
    fun mfaUserSignsInWithABackupCode() = StubServer("alice:$PASSWORD:JBFHX9CSUMMI2IFV:bk-1111").use { server ->
        val activity = AppLaunch.start(server).get()
        // The toggle is pressed before the first submit, so the backup code goes with the password
        // instead of waiting for the server to ask for a code.
        activity.view<View>(R.id.mfaToggle).performClick()
        activity.submit("alice", PASSWORD, backup = "bk-1111")
        untilOnMain({ activity.text() }) { !activity.shown(R.id.signInButton) }
    }

    @Test
    fun wrongAuthenticatorCodeKeepsTheCodeFieldWithTheReason() =
        StubServer("alice:$PASSWORD:JBFHX9CSUMMI2IFV").use { server ->
            val activity = AppLaunch.start(server).get()
            activity.view<View>(R.id.mfaToggle).performClick()
            // 000000 is used unless it happens to be the valid code right now, in which case
            // 111111 is used; either way the code sent is wrong.
            activity.submit("alice", PASSWORD, code = "000000".takeIf { it != totp(secret) } ?: "111111")
            untilOnMain({ activity.text() }) { activity.shown(R.id.noticeText) }
            assertEquals("Wrong authentication code", activity.view<TextView>(R.id.noticeText).text.toString())
            // After a wrong code the code row stays, so the user can try again without retyping
            // the password.
            assertTrue(activity.shown(R.id.mfaRow))
        }

    @Test
    fun serverSettingsSavedWithAnotherUrlSignOut() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server)
        // Opens the settings dialog from the toolbar of the signed-in drive screen.
        activity.menu(R.id.menuSettings)
        val dialog = latestDialog()
        dialog.findViewById<TextView>(R.id.serverUrlInput)!!.text = "https://files.example.org/api/"
        dialog.findViewById<MaterialSwitch>(R.id.updatesSwitch)!!.isChecked = false
        dialog.findViewById<MaterialSwitch>(R.id.autoUpdatesSwitch)!!.isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Saving a different server address ends the session, which is why the test waits for the
        // sign-in form to come back.
        untilOnMain({ activity.text() }) { activity.signInReady() }
        val settings = AppSettings(activity)
        // The trailing slash is dropped when the URL is stored.
        assertEquals("https://files.example.org/api", settings.serverUrl)
        assertFalse(settings.updateChecksEnabled)
        assertTrue(settings.autoInstallUpdates)
        // The server label shows the stored URL without its scheme.
        assertEquals("files.example.org/api", activity.view<TextView>(R.id.serverText).text.toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun serverSettingsRefuseAnAddressWithoutScheme() = StubServer("alice:$PASSWORD").use { server ->
        val activity = AppLaunch.start(server).get()
        // On the sign-in screen the server row opens the same settings dialog without signing in
        // first.
        activity.view<View>(R.id.serverRow).performClick()
        val dialog = latestDialog()
        dialog.findViewById<TextView>(R.id.serverUrlInput)!!.text = "files.example.org"
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // An address with no scheme is refused: the dialog stays open with the layout's error set,
        // and the stored URL is left as the server's.
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.settings_invalid_url), dialog.findViewById<TextInputLayout>(R.id.serverUrlLayout)!!.error)
        assertEquals(server.baseUrl, AppSettings(activity).serverUrl)
    }

    @Test
    fun signOutFromTheAccountSheetReturnsToSignIn() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server) as AppCompatActivity
        activity.menu(R.id.menuAccount)
        // The account sheet is added as a fragment asynchronously, so its view is polled for
        // before its button is pressed.
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("account")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("account")!!.requireView().findViewById<View>(R.id.signOutButton).performClick()
        untilOnMain({ activity.text() }) { activity.signInReady() }
        // Signing out keeps the username filled in on the returned form.
        assertEquals("alice", activity.view<TextView>(R.id.usernameInput).text.toString())
        // The server dropped the session (logout).
        assertEquals(0, JSONObject(File(server.dataDir, "state.json").readText()).getJSONObject("sessions").length())
    }

    @Test
    fun keyMissingDialogSignsOut() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server)
        // The restart leaves the app holding a session the server can no longer serve fully, so
        // the next refresh raises a dialog.
        server.restart() // the account key is locked until the next password sign-in
        activity.menu(R.id.menuRefresh)
        // Waits for the dialog to be showing before pressing its positive button, which signs out
        // and brings back the form.
        untilOnMain({ activity.text() }) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        untilOnMain({ activity.text() }) { activity.signInReady() }
    }

    @Test
    fun expiredSessionReturnsToSignInWithTheReason() =
        StubServer("alice:$PASSWORD", options = listOf("--token-ttl", "1")).use { server ->
            val activity = signedIn(server)
            // The server's sign-ins lapse: access tokens after a second, and now the refresh too.
            val state = File(server.dataDir, "state.json")
            val json = JSONObject(state.readText())
            // Setting refresh_expires to 0 on every session makes any refresh token already
            // expired.
            json.getJSONObject("sessions").let { all -> all.keys().forEach { all.getJSONObject(it).put("refresh_expires", 0) } }
            state.writeText(json.toString())
            server.restart()
            // Sleeps past the one-second access token lifetime passed as --token-ttl, so the
            // refresh has to use the expired refresh token.
            Thread.sleep(1100)
            activity.menu(R.id.menuRefresh)
            untilOnMain({ activity.text() }) { activity.signInReady() && activity.shown(R.id.noticeText) }
            assertEquals("Your session expired", activity.view<TextView>(R.id.noticeText).text.toString())
            assertEquals("alice", activity.view<TextView>(R.id.usernameInput).text.toString())
        }

    @Test
    fun restoreHintPrefillsServerAndUsernameOnStart() = StubServer("alice:$PASSWORD").use { server ->
        File(AppLaunch.app.filesDir, "nb_restore_hint.json").writeText(
            """{"version":1,"server_url":"${server.baseUrl}","username":"alice","device_id":"old-phone",
               "fingerprint":"another-install","destinations":[],"written_at":1}""",
        )
        // No server is passed, so the address has to come from the hint file written above.
        val activity = AppLaunch.start(null).get()
        untilOnMain({ activity.text() }) { activity.view<TextView>(R.id.usernameInput).text.toString() == "alice" }
        assertEquals(server.baseUrl.removePrefix("http://"), activity.view<TextView>(R.id.serverText).text.toString())
        activity.submit("alice", PASSWORD)
        untilOnMain({ activity.text() }) { !activity.shown(R.id.signInButton) }
    }

    @Test
    fun addAccountAfterSignInOpensTheAccountScreen() = StubServer("alice:$PASSWORD").use { server ->
        val (launch, _) = AppLaunch.launcherIntent()
        // The launcher intent is pointed at StrataActivity and carries the flag that asks for the
        // account screen once sign-in finishes.
        launch.setClass(AppLaunch.app, StrataActivity::class.java).putExtra(StrataActivity.EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN, true)
        val activity = AppLaunch.start(server, launch).get()
        AppLaunch.signIn(activity, "alice", PASSWORD)
        // Polls for the started activity, because it is launched only after the sign-in completes.
        untilOnMain { shadowOf(activity).peekNextStartedActivity()?.component?.className == StrataAccountActivity::class.java.name }
        // Once acted on, the flag is removed from the activity's intent.
        assertFalse(activity.intent.hasExtra(StrataActivity.EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN))
    }

    /**
     * Rune ID against its stand-in (stubs/server/runeid.py) at the app's fixed https addresses: a
     * certificate made in the run and trusted by this JVM, and the stub server as the JVM's https
     * proxy, whose tunnels end in it over TLS (no address of the app's changes; nothing resolves
     * id.example). The test plays the browser at the stand-in's plain address.
     */
    @Test
    fun runeIdSignInThroughTheBrowserShowsTheDrive() {
        val dir = Files.createTempDirectory("strata-rune").toFile()
        val (cert, key) = File(dir, "cert.pem") to File(dir, "key.pem")
        val openssl = ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key.path,
            "-out", cert.path, "-days", "2", "-subj", "/CN=id.example",
            "-addext", "subjectAltName=DNS:id.example,DNS:strata.example").redirectErrorStream(true).start()
        // The message argument is read before waitFor runs, so the openssl output is drained and
        // is shown if the exit code is not 0.
        assertTrue(openssl.inputStream.bufferedReader().readText(), openssl.waitFor() == 0)
        val trust = File(dir, "trust.p12")
        KeyStore.getInstance("PKCS12").apply {
            // A PKCS12 store has to be loaded before entries can be set, and loading null creates
            // an empty one.
            load(null, null)
            setCertificateEntry("rune-id", cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
            trust.outputStream().use { store(it, "strata-test".toCharArray()) }
        }
        StubServer("alice:$PASSWORD", options = listOf("--tls", cert.path, key.path)).use { server ->
            val properties = mapOf("javax.net.ssl.trustStore" to trust.path, "javax.net.ssl.trustStorePassword" to "strata-test",
                "javax.net.ssl.trustStoreType" to "PKCS12", "https.proxyHost" to "127.0.0.1",
                "https.proxyPort" to server.origin.substringAfterLast(':'))
            // Keeps each property's previous value, with null for unset, so the finally block can
            // put it back or clear it.
            val saved = properties.keys.associateWith { System.getProperty(it) }
            properties.forEach { (name, value) -> System.setProperty(name, value) }
            try {
                val controller = AppLaunch.start(null) // the server setting stays the app's https default
                val activity = controller.get()
                untilOnMain { activity.signInReady() }
                activity.view<View>(R.id.providerRune).performClick()
                activity.view<View>(R.id.runeButton).performClick()
                // nextStartedActivity removes the browser intent it returns from the shadow's
                // queue.
                val browser = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, browser.action)
                assertEquals("id.example", browser.data!!.host)
                // The user signs in on Rune ID's page; it sends the browser on to the app's callback.
                val page = URL("${server.origin}/oauth/authorize?${browser.data!!.encodedQuery}").openConnection() as HttpURLConnection
                // Redirects are not followed, so the 302 and its Location header, the app's
                // callback, can be read here.
                page.instanceFollowRedirects = false
                page.requestMethod = "POST"
                page.doOutput = true
                // The password is URL-encoded because it goes in a form body.
                page.outputStream.use { it.write("username=alice&password=${URLEncoder.encode(PASSWORD, "UTF-8")}".toByteArray()) }
                assertEquals(302, page.responseCode)
                // The callback is delivered through newIntent, as the browser would hand it back
                // to the running activity.
                controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
                // Both buttons must be gone, which means the form as a whole has been replaced by
                // the drive screen.
                untilOnMain({ activity.text() }) { !activity.shown(R.id.signInButton) && !activity.shown(R.id.runeButton) }
                // The session is read from the activity's StrataViewModel, and its provider shows
                // which sign-in path produced it.
                val session = ViewModelProvider(activity as AppCompatActivity)[StrataViewModel::class.java].currentSession!!
                assertEquals("alice" to "runic", session.username to session.provider)
            } finally {
                // Runs even when an assertion fails, so later tests do not inherit the trust store
                // or proxy settings.
                saved.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
                dir.deleteRecursively()
            }
        }
    }
}
