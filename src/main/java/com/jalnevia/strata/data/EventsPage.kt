/*
 * Pairs one page of account events with a cursor string that may be null.
 */
package com.jalnevia.strata.data

data class EventsPage(val events: List<AccountEvent>, val eventCursor: String?)
