/*
 * Runs the add-account sign-in: it takes the framework's authenticator response from the launch
 * intent, shows the sign-in fragment, keeps the account name and type the fragment reports, and on
 * finish answers the response with them or with a cancellation.
 */
package com.jalnevia.strata.account

import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.jalnevia.strata.R

/**
 * The sign-in surface behind the framework's "add account" flow: hosts the
 * sign-in fragment and, once an account is ready, hands it back to the
 * framework through the authenticator response carried on the launch intent.
 */
class StrataAccountActivity : AppCompatActivity(), NbAccountFragment.Host {

    private var response: AccountAuthenticatorResponse? = null
    private var result: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nb_activity_account)

        response = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                AccountAuthenticatorResponse::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        }
        // Tells the framework the request continues while the user signs in.
        response?.onRequestContinued()

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment and its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.nbAccountContainer, NbAccountFragment())
                .commit()
        }
    }

    override fun onStrataAccountReady(account: Account) {
        result = Bundle().apply {
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
        }
    }

    override fun finish() {
        val authResponse = response
        if (authResponse != null) {
            val result = result
            // Leaving before any account is ready, e.g. by pressing back, reports
            // ERROR_CODE_CANCELED.
            if (result != null) authResponse.onResult(result)
            else authResponse.onError(
                AccountManager.ERROR_CODE_CANCELED,
                "canceled",
            )
            // Cleared so a second finish call cannot answer the same response twice.
            response = null
        }
        super.finish()
    }
}
