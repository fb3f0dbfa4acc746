package com.jalnevia.strata.identity

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnevia.strata.R

/**
 * The two identity prompts: the non-cancellable "phone cloned your identity"
 * warning and the "adopt this phone's devices" offer.
 *
 * @param runInBackground runs `work` off the main thread, then invokes `after`
 *   with the failure, if any.
 */
object NbIdentityDialog {

    /**
     * Returns true when one of the two prompts was shown, and false for any other decision, in
     * which case nothing is displayed.
     */
    fun show(
        activity: Activity,
        decision: IdentityDecision,
        checker: DeviceIdentityChecker,
        onCancel: () -> Unit = {},
        runInBackground: (work: () -> Unit, after: (Throwable?) -> Unit) -> Unit,
    ): Boolean {
        when (decision) {
            is IdentityDecision.Cloned -> {
                // A null previous name falls back to a generic other-phone label in the message.
                val old = decision.previousName ?: activity.getString(R.string.nb_identity_other_phone)
                // A failed adopt or mint re-shows this dialog, with the same decision.
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.nb_identity_cloned_title)
                    .setMessage(activity.getString(R.string.nb_identity_cloned_body, old))
                    .setCancelable(false) // mandatory — never silently continue
                    .setPositiveButton(R.string.nb_identity_new_phone) { _, _ ->
                        runInBackground({ checker.mintNewDeviceId() }) { err ->
                            if (err != null) {
                                // Mint failed → re-prompt; never silently proceed.
                                show(activity, decision, checker, onCancel, runInBackground)
                            }
                        }
                    }
                    .setNegativeButton(R.string.nb_identity_replaces) { _, _ ->
                        runInBackground({ checker.adopt(decision.deviceId) }) { err ->
                            if (err != null) {
                                // Adopt failed → re-prompt; never silently proceed.
                                show(activity, decision, checker, onCancel, runInBackground)
                            }
                        }
                    }
                    .show()
                return true
            }

            is IdentityDecision.OfferAdoption -> {
                val old = decision.previousName ?: activity.getString(R.string.nb_identity_other_phone)
                // This prompt can be dismissed: cancelling calls onCancel and makes no checker
                // call, unlike the two buttons.
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.nb_identity_adopt_title)
                    .setMessage(activity.getString(R.string.nb_identity_adopt_body, old))
                    .setPositiveButton(R.string.nb_identity_adopt_yes) { _, _ ->
                        runInBackground({ checker.adopt(decision.previousDeviceId) }) { }
                    }
                    .setNegativeButton(R.string.nb_identity_adopt_no) { _, _ ->
                        runInBackground({ checker.declineAdoption(decision.previousDeviceId) }) { }
                    }
                    .setOnCancelListener { onCancel() }
                    .show()
                return true
            }

            else -> return false
        }
    }
}
