/*
 * Supplies the current wall-clock time in milliseconds as a function value.
 */
package com.jalnevia.strata.backup

internal object CurrentTimeMillis : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
