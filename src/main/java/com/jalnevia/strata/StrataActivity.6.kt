package com.jalnevia.strata

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.ui.backup.FirstRunPrefs
import com.jalnevia.strata.ui.backup.RestoreOffer
import com.jalnevia.strata.ui.backup.RestoreOffers
import com.jalnevia.strata.ui.viewer.ViewerHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StrataActivity :
    AppCompatActivity(),
    com.jalnevia.strata.ui.backup.RestoreOfferSheet.Host,
    ViewerHost {
    companion object

    private var afterSignInJob: Job? = null

    /** The device this one was before, as hinted by the identity check or sign-in. */
    private var hintedDeviceId: String? = null
    private var hintedDeviceName: String? = null

    /** The identity dialog is offered at most once. */
    private var identityAsked = false

    /** The running identity check; [afterSignIn] waits for it before deciding anything. */
    private var identityStart: Job? = null
    private val identityChecker by lazy { com.jalnevia.strata.identity.DeviceIdentityChecker(applicationContext) }

    /** Looks for a previous device in the background and prefills sign-in from it. */
    private fun startIdentityCheck() {
        identityStart =
            lifecycleScope.launch {
                val hint = withContext(Dispatchers.IO) { identityChecker.action(this@StrataActivity) }
                if (hint is com.jalnevia.strata.identity.HintAction.PrefillSignIn) {
                    hint.previousDeviceId?.let { hintedDeviceId = it }
                    hint.previousName?.let { hintedDeviceName = it }
                    viewModel.refreshSignInPrefill()
                }
            }
    }

    private fun afterSignIn() {
        // A run still in progress is not restarted, so repeated sign-in callbacks start only one
        // run.
        if (afterSignInJob?.isActive == true) return
        afterSignInJob =
            lifecycleScope.launch {
                // Waits so that the device id and name hinted by the identity check are set before
                // the restore lookup reads them.
                identityStart?.join()
                // Checked after the wait, since sign-in state may have changed while the identity
                // check ran.
                if (!viewModel.isSignedIn) return@launch

                // Remember the device this one was before, if there is one.
                withContext(Dispatchers.IO) {
                    com.jalnevia.strata.identity.DeviceIdentity.previous(this@StrataActivity)
                }?.let { hintedDeviceId = it }

                val decision =
                    withContext(Dispatchers.IO) {
                        com.jalnevia.strata.identity.DeviceIdentity.decision(
                            this@StrataActivity,
                        )
                    }

                handleAddAccountRequest()

                // While the identity dialog is showing, first-run waits until it is done.
                if (decision != null && askIdentity(decision)) return@launch

                // Reached only when no dialog was shown; with a dialog, its onDone calls firstRun
                // directly, without this refresh.
                refreshRestoreHint()
                firstRun()
            }
    }

    /**
     * Raise the identity dialog for a sign-in that needs the user's word. Returns
     * whether the dialog was shown; when false the caller goes on with first-run.
     */
    private fun askIdentity(decision: com.jalnevia.strata.identity.IdentityDecision): Boolean {
        if (identityAsked || !com.jalnevia.strata.identity.DeviceIdentity.asksUser(decision)) return false
        // No dialog on an activity that is going away.
        if (isFinishing) return false
        // Set only after the checks above, so a skipped ask on a finishing activity does not use
        // up the single ask.
        identityAsked = true

        return com.jalnevia.strata.identity.NbIdentityDialog.show(
            activity = this,
            decision = decision,
            checker = identityChecker,
            onDone = { firstRun() },
            onWork = { work, done ->
                lifecycleScope.launch {
                    // A failure in the work goes to done as an error instead of ending the
                    // coroutine.
                    val error = runCatching { withContext(Dispatchers.IO) { work() } }.exceptionOrNull()
                    done(error)
                }
            },
        )
    }

    private var firstRunRunning = false

    /**
     * After sign-in, decide what to do:
     * - backup already configured -> nothing
     * - a backup the server knows of to restore -> offer to restore it
     * - otherwise (or restore already offered) -> offer to set one up
     *
     * The restore is offered at most once.
     */
    private fun firstRun() {
        val firstRunOffered =
            FirstRunPrefs.setupOffered(this) &&
                FirstRunPrefs.restoreOffered(this)
        // Stops only when both offers have been made; with just one made, first-run still goes on.
        if (firstRunOffered) return
        // Nothing to offer when this client's surfaces leave out backup.
        if (!com.jalnevia.strata.data.ClientPolicy
                .surfaces(com.jalnevia.strata.data.ClientConfigStore.current(applicationContext))
                .backup
        ) {
            return
        }
        // firstRun is called from both afterSignIn and the dialog's onDone; this keeps their runs
        // from overlapping.
        if (firstRunRunning) return
        firstRunRunning = true

        lifecycleScope.launch {
            try {
                val configStore =
                    com.jalnevia.strata.backup
                        .BackupConfigStore(applicationContext)
                val alreadyConfigured = withContext(Dispatchers.IO) { configStore.configured() }
                if (alreadyConfigured) return@launch

                // Offer a restore only once — decline it and first-run won't re-offer it.
                if (!FirstRunPrefs.restoreOffered(this@StrataActivity)) {
                    val mineId =
                        withContext(Dispatchers.IO) { configStore.device()?.deviceId }
                    val offer = withContext(Dispatchers.IO) { findRestoreOffer(mineId, hintedDeviceId) }
                    // Marked even when no offer was found or the lookup failed, so the lookup runs
                    // at most once.
                    FirstRunPrefs.markRestoreOffered(this@StrataActivity)
                    if (offer != null) {
                        com.jalnevia.strata.ui.backup.RestoreOfferSheet
                            .show(supportFragmentManager, offer)
                        // Setup is not offered in the same run as a restore offer.
                        return@launch
                    }
                }
                offerSetup()
            } finally {
                // Cleared on every exit, including early returns and failures, so a later call can
                // run again.
                firstRunRunning = false
            }
        }
    }

    /**
     * The backup to offer a restore of, taken from the dashboard summary or, without
     * one, from the device list. Null when anything fails.
     */
    private suspend fun findRestoreOffer(
        myDeviceId: String?,
        preferredDeviceId: String?,
    ): RestoreOffer? =
        runCatching {
            // Any exception from these calls makes the whole lookup return null.
            val dashboard = StrataRepository(applicationContext).dashboard()
            val summary = dashboard.summary()
            if (summary != null) {
                // Without a preferred device, look one up by the hinted name.
                val offerId =
                    preferredDeviceId ?: RestoreOffers.deviceIdNamed(summary, hintedDeviceName)
                RestoreOffers.fromSummary(summary, myDeviceId, false, offerId)
            } else {
                val devices = dashboard.devices()
                val offerId =
                    preferredDeviceId ?: RestoreOffers.deviceIdNamed(
                        devices,
                        hintedDeviceName,
                    )
                RestoreOffers.fromDevices(devices, myDeviceId, false, offerId)
            }
        }.getOrNull()
}
