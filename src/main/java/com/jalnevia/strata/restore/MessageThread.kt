/*
 * Groups one conversation's archived messages and derives the latest time and body from their
 * dates.
 */
package com.jalnevia.strata.restore

/** One message conversation and its messages. */
data class MessageThread(
    val threadId: String,
    val address: String,
    val messages: List<ArchivedMessage>,
) {
    /**
     * Zero when the thread has no messages.
     */
    val lastMs: Long get() = messages.maxOfOrNull { it.dateMs } ?: 0
    /**
     * Empty with no messages; on tied dates the earliest-listed message supplies the body.
     */
    val snippet: String get() = messages.maxByOrNull { it.dateMs }?.body ?: ""
}
