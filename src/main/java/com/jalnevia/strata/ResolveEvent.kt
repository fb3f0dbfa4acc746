/*
 * Sends the chosen action for an account event to the server off the main thread, records the
 * event's new state in the known events and reports the outcome in a snackbar. A restore also adds
 * the number of conflicts when there are any. A failed request puts the event back up for
 * decision.
 */
package com.jalnevia.strata

import com.jalnevia.strata.data.AccountEvent
import com.jalnevia.strata.ui.events.EventBanner
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StrataActivity.resolveEvent(action: String, event: AccountEvent) {
    try {
        val result = withContext(Dispatchers.IO) { resolveEventResult(event, action) }
        val restore = action == "restore"
        // The server's state wins; otherwise "restore" maps to "restored" and any other action to
        // "kept".
        val state = result.state ?: if (restore) "restored" else "kept"
        knownEvents = EventBanner.merge(knownEvents, listOf(event.copy(state = state)))
        if (restore) {
            // Clamped so a count above the Int range, e.g. 3_000_000_000, becomes Int.MAX_VALUE,
            // and a negative count becomes 0.
            val restored = result.restored.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
            var message = resources.getQuantityString(
                R.plurals.v14_event_restored,
                restored,
                restored,
            )
            if (result.conflicts.isNotEmpty()) {
                message +=
                    ". " + resources.getQuantityString(
                        R.plurals.v14_event_restored_conflicts,
                        result.conflicts.size,
                        result.conflicts.size,
                    )
            }
            snack(message)
            followDriveChanges()
        } else {
            snack(getString(R.string.v14_event_kept))
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw error
    } catch (error: IOException) {
        // A failed action is not "handled": show the banner again so the
        // decision can be retried.
        handledEvents.remove(event.eventId)
        renderEventBanner()
        snack(
            getString(R.string.v14_event_failed, error.message ?: error.javaClass.simpleName),
            isError = true,
        )
    }
}
