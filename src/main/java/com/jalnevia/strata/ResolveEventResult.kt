package com.jalnevia.strata

import com.jalnevia.strata.data.AccountEvent
import com.jalnevia.strata.data.ResolveResult
import com.jalnevia.strata.data.StrataRepository

/** Sends the chosen [action] for [event] to the server. */
internal suspend fun StrataActivity.resolveEventResult(
    event: AccountEvent,
    action: String,
): ResolveResult {
    // Builds a new repository from the application context on each call.
    val client = StrataRepository(applicationContext).v13()
    return client.resolve(event.eventId, action)
}
