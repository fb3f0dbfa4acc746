package com.jalnevia.strata.account

import com.jalnevia.strata.data.AccountEvent

/** Turns the `pim_changed` account event into a sync decision. */
object PimPush {

    /**
     * Events flagged as initial never start a sync, even a `pim_changed` one.
     */
    fun shouldSync(events: List<AccountEvent>, initial: Boolean): Boolean =
        !initial && events.any { it.kind == "pim_changed" }
}
