/*
 * Checks StrataAuthenticator by the Bundles it returns. An add request answers with an intent for
 * StrataAccountActivity. A token request from a foreign caller uid gets an error code and no
 * token. With no saved session, or for an account other than the signed-in one, the answer is a
 * StrataActivity sign-in intent. Each test builds a fresh authenticator after
 * HostProviders.install.
 */
package com.jalnevia.strata.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.SessionBundle
import com.jalnevia.strata.data.SessionRepository
import com.jalnevia.strata.hoststubs.HostProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The account authenticator as the system's account manager calls it. */
@RunWith(RobolectricTestRunner::class)
class StrataAuthenticatorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val account = Account("alice@files.example.org", StrataAccounts.ACCOUNT_TYPE)
    private lateinit var authenticator: StrataAuthenticator

    @Before
    fun setUp() {
        // Runs before the authenticator is built, so each test's authenticator is created after
        // the providers are installed for this application.
        HostProviders.install(app)
        authenticator = StrataAuthenticator(app)
    }

    /**
     * The !! makes a Bundle without KEY_INTENT fail the test here rather than later on a null.
     */
    private fun Bundle.intent(): Intent = getParcelable(AccountManager.KEY_INTENT, Intent::class.java)!!

    @Test
    fun addingAnAccountOpensTheAccountScreen() {
        val answer = authenticator.addAccount(null, StrataAccounts.ACCOUNT_TYPE, null, null, null)
        assertEquals(StrataAccountActivity::class.java.name, answer.intent().component!!.className)
    }

    @Test
    fun tokenIsRefusedToAnotherApp() {
        // Caller uid 99_999 is another app's, so the answer must carry
        // ERROR_CODE_UNSUPPORTED_OPERATION and no KEY_AUTHTOKEN.
        val answer = authenticator.getAuthToken(null, account, null, Bundle().apply { putInt(AccountManager.KEY_CALLER_UID, 99_999) })
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, answer.getInt(AccountManager.KEY_ERROR_CODE))
        assertEquals(null, answer.getString(AccountManager.KEY_AUTHTOKEN))
    }

    @Test
    fun signedOutTokenRequestLeadsToSignInThatAddsTheAccount() {
        // The empty Bundle has no caller uid and nothing was saved, so the answer is a sign-in
        // intent flagged to add the account afterwards.
        val intent = authenticator.getAuthToken(null, account, null, Bundle()).intent()
        assertEquals(StrataActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra(StrataActivity.EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN, false))
    }

    @Test
    fun signedInAppGetsTheStoredTokenOfItsOwnAccountOnly() {
        SessionRepository(app).save(SessionBundle("https://files.example.org/api", "at-1", "rt-1", "native", "alice", "Alice"))
        assertEquals("at-1", authenticator.getAuthToken(null, account, null, Bundle()).getString(AccountManager.KEY_AUTHTOKEN))
        val other = Account("bob@files.example.org", StrataAccounts.ACCOUNT_TYPE)
        assertEquals(StrataActivity::class.java.name, authenticator.getAuthToken(null, other, null, Bundle()).intent().component!!.className)
    }
}
