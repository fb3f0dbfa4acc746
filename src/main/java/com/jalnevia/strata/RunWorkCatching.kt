package com.jalnevia.strata

/** Runs [work] and returns its failure, or null on success. */
internal class RunWorkCatching(private val work: () -> Unit) {
    /**
     * Any Throwable from work is caught and returned, never rethrown.
     */
    operator fun invoke(): Throwable? = runCatching { work() }.exceptionOrNull()
}
