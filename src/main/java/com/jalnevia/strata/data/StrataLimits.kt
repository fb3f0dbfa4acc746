package com.jalnevia.strata.data

/**
 * StrataLimits - Centralized Runic template limit constants.
 */
object StrataLimits {
    const val SMALL_BLOCK = 1024 * 1024
    const val MAX_BLOCK = 8 * 1024 * 1024
    const val MAX_ENTRIES = 1000
    /**
     * One batch may carry at most one maximum block, which is 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    const val MAX_BATCH_BYTES = MAX_BLOCK
    const val MAX_QUERY = 4096
}
