/*
 * Supplies wall-clock time in epoch milliseconds as a function that callers can pass around.
 */
package com.jalnevia.strata.backup.formats

internal object CurrentTimeMillis : () -> Long {
    override fun `invoke`(): Long = System.currentTimeMillis()
}
