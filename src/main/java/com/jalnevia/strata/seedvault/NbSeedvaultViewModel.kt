/*
 * Keeps the seedvault screen state as LiveData that starts at Loading, and sends load, create and
 * revoke through one cached presenter on the IO dispatcher. The presenter is built on first use,
 * and only once a session exists. It uses the repository's authed HTTP client, the session base
 * URL and a device label made from manufacturer and model. Without a session, each action
 * publishes a Failed state instead.
 */
package com.jalnevia.strata.seedvault

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.nativebridge.NbJsonClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NbSeedvaultViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableLiveData<SeedvaultState>(SeedvaultState.Loading)
    val state: LiveData<SeedvaultState> = _state

    @Volatile
    private var presenter: SeedvaultPresenter? = null

    /**
     * Synchronized because actions run on IO threads, so two parallel calls still build only one
     * presenter.
     */
    @Synchronized
    private fun presenter(): SeedvaultPresenter? {
        presenter?.let { return it }
        val repo = StrataRepository(getApplication())
        // With no session nothing is cached, so a later call builds the presenter after sign-in.
        val session = repo.currentSession() ?: return null
        return SeedvaultPresenter(
            SeedvaultApi(NbJsonClient(repo.authedHttpClient(), session.baseUrl)),
            "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        ).also { presenter = it }
    }

    /** Runs [action] on the IO dispatcher and publishes the resulting state. */
    private fun perform(action: (SeedvaultPresenter) -> SeedvaultState) {
        viewModelScope.launch {
            // The presenter work runs off the main thread, and its result is assigned back on the
            // main dispatcher.
            _state.value = withContext(Dispatchers.IO) {
                val p = presenter() ?: return@withContext SeedvaultState.Failed("Sign in to Strata first", true, null)
                action(p)
            }
        }
    }

    fun load() = perform { it.load() }
    fun create() = perform { it.createPassword() }
    fun revoke(id: String) = perform { it.revoke(id) }

    /** Dismisses the shown credentials; without a presenter the current state stays. */
    fun dismiss() {
        _state.value = presenter?.dismissCredentials() ?: _state.value
    }
}
