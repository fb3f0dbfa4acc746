package com.jalnevia.strata.account

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process

import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.SessionRepository

/**
 * The bridge between the platform's account manager and Strata's own sign-in.
 *
 * Instead of a second prompt inside the system's account settings, the sync accounts hand back
 * the tokens [SessionRepository] already holds, and any request that cannot be answered falls
 * through to Strata's own sign-in screen.
 */
class StrataAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    /**
     * Attaching the response lets the launched activity report its result back to whoever asked
     * the account manager.
     */
    private fun intentBundle(intent: Intent, response: AccountAuthenticatorResponse?): Bundle {
        if (response != null) intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, intent) }
    }

    /**
     * The intent that opens Strata and signs in, flagged so that the account is added once the
     * user finishes signing in.
     */
    private fun signInIntent(): Intent =
        Intent(context, StrataActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(StrataAccounts.EXTRA_ADD_ACCOUNT_AFTER_SIGN_IN, true)

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle =
        intentBundle(Intent(context, StrataAccountActivity::class.java), response)

    /**
     * Adding an account only opens StrataAccountActivity. The account itself is created later
     * through StrataAccounts.ensureAccount.
     */
    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?,
    ): Bundle = intentBundle(Intent(context, StrataAccountActivity::class.java), response)

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account,
        options: Bundle?,
    ): Bundle {
        val session = SessionRepository(context).load()
        // The account only counts as confirmed while the stored session derives exactly this
        // account's name.
        val current = session != null && StrataAccounts.accountName(session) == account.name

        return if (current) {
            Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true) }
        } else {
            // Signed out, or signed in as somebody else: give the user a screen, not a token.
            intentBundle(signInIntent(), response)
        }
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account,
        authTokenType: String?,
        options: Bundle?,
    ): Bundle {
        // Only Strata's own adapters may be given the session token.
        val caller = options?.getInt(AccountManager.KEY_CALLER_UID, -1) ?: -1
        // A missing caller uid reads as -1 and is let through. Only a uid other than this app's is
        // refused.
        if (caller != -1 && caller != Process.myUid()) {
            return Bundle().apply {
                putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION)
                putString(
                    AccountManager.KEY_ERROR_MESSAGE,
                    "Strata does not share its sign-in with other apps",
                )
            }
        }

        val session = SessionRepository(context).load()

        return if (session != null && StrataAccounts.accountName(session) == account.name) {
            Bundle().apply {
                putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
                putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                // The stored access token is handed back as is, with no refresh or expiry check
                // here.
                putString(AccountManager.KEY_AUTHTOKEN, session.accessToken)
            }
        } else {
            intentBundle(signInIntent(), response)
        }
    }

    override fun getAuthTokenLabel(authTokenType: String?): String =
        context.getString(R.string.nb_account_label)

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account,
        authTokenType: String?,
        options: Bundle?,
    ): Bundle = intentBundle(signInIntent(), response)

    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account,
        features: Array<out String>?,
    ): Bundle = Bundle().apply {
        // No optional features are offered, so only an empty or absent feature list is satisfied.
        putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features.isNullOrEmpty())
    }
}
