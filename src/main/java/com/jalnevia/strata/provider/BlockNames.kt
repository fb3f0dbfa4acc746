/*
 * Checks that a string is exactly 64 lowercase hex digits; require throws IOException otherwise.
 */
package com.jalnevia.strata.provider

import java.io.IOException

object BlockNames {
    private val HASH = Regex("^[0-9a-f]{64}\$")

    fun isHash(value: String?): Boolean = value != null && HASH.matches(value)

    fun require(value: String): String {
        // The message quotes at most 80 characters of the rejected input.
        if (!isHash(value)) throw IOException("Not a block hash: ${value.take(80)}")
        return value
    }
}
