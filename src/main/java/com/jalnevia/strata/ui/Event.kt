package com.jalnevia.strata.ui

/** One-shot UI event wrapper: [consume] returns the content only the first time. */
class Event<T>(private val content: T) {
    private var handled = false
    val raisedAtNanos: Long = System.nanoTime()

    /**
     * A null content cannot be told apart from an already-consumed event.
     */
    fun consume(): T? = if (handled) null else {
        handled = true
        content
    }

    fun peek(): T = content
}
