package com.jalnevia.strata.backup

import com.google.gson.JsonObject

/** The backup-feature subset of the server's `capabilities` array. */
object ServerCapabilities {
    /**
     * These are matched as exact strings against parse output; numeric or boolean array elements
     * come through in their string form, and other elements are dropped.
     */
    const val COPIES: String = "copies"
    const val SCOPE: String = "scope"
    const val SUMMARY: String = "summary"
    const val USAGE: String = "usage"
    const val DELTA: String = "delta"
    const val BATCH_SEQ: String = "batch_seq"
    const val RESUME: String = "resume"

    /** The capability names present in [policy]; empty set if the key is absent. */
    fun parse(policy: JsonObject?): Set<String> =
        policy?.get("capabilities")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }
            ?.toSet()
            ?: emptySet()
}
