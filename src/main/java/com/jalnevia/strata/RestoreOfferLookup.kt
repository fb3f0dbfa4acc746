package com.jalnevia.strata

import com.jalnevia.strata.ui.backup.RestoreOffer
import com.jalnevia.strata.ui.backup.RestoreOffers

/** Finds a [RestoreOffer] for this install, using the stored and hinted device ids. */
internal class RestoreOfferLookup(private val activity: StrataActivity, private val mine: String) {
    suspend operator fun invoke(): RestoreOffer? {
        // Candidates come from this install's id and the hinted id; the hint also serves as the
        // label.
        val stores = RestoreOffers.mineForOffer(mine, activity.hintedDeviceId)
        val hintedLabel = activity.hintedDeviceId
        return activity.findRestoreOffer(stores, hintedLabel)
    }
}
