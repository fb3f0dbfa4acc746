package com.jalnevia.strata.ui.events

import com.jalnevia.strata.data.AccountEvent

object EventBanner {

    /**
     * Merge [incoming] (the events from a poll) into [known] (every event we have seen),
     * incoming winning.
     */
    fun merge(
        known: Map<String, AccountEvent>,
        incoming: List<AccountEvent>,
    ): Map<String, AccountEvent> {
        // With nothing incoming, [known] itself comes back, not a copy.
        if (incoming.isEmpty()) return known
        // Copied so [known] is never changed in place.
        val next = known.toMutableMap()
        // A later event with the same id replaces the earlier one, including duplicates within
        // [incoming] itself.
        for (event in incoming) next[event.eventId] = event
        return next
    }

    /**
     * Pick the one event to surface, or null. An open mass change the user hasn't handled yet,
     * highest `createdAtMs` first, id as a stable tiebreaker. Other and already-handled events
     * are never surfaced.
     */
    fun pick(events: Collection<AccountEvent>, handled: Set<String>): AccountEvent? =
        events
            .filter { it.isMassChange && it.isOpen && it.eventId !in handled }
            .maxWithOrNull(
                compareBy<AccountEvent> { it.createdAtMs ?: 0L }.thenBy { it.eventId },
            )

    /** A few distinct, non-blank basenames from the event's sample. */
    fun sampleNames(event: AccountEvent, max: Int = 3): List<String> =
        event.sample.asSequence()
            .map { it.substringAfterLast('/') }
            .filter { it.isNotBlank() }
            .distinct()
            .take(max)
            .toList()
}
