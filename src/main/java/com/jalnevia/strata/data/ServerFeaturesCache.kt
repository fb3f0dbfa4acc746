/*
 * Keeps one feature set with the base URL, config and time it was stored, in a single volatile
 * slot that store replaces and clear empties. fresh hands it back only for the same URL and config
 * while it is young enough, but last ignores both.
 */
package com.jalnevia.strata.data

object ServerFeaturesCache {
    const val MAX_AGE_MS: Long = 10 * 60 * 1000L
    const val RETRY_AFTER_MS: Long = 60 * 1000L

    private data class Entry(
        val baseUrl: String,
        val config: ClientConfig,
        val features: ServerFeatures,
        val at: Long,
    )

    @Volatile
    private var entry: Entry? = null

    fun fresh(baseUrl: String, config: ClientConfig, nowMs: Long): ServerFeatures? {
        val current = entry ?: return null
        if (current.baseUrl != baseUrl || current.config != config) return null
        val age = nowMs - current.at
        // An empty capability set is retried sooner than a full one
        val maxAge = if (current.features.capabilities.isEmpty()) RETRY_AFTER_MS else MAX_AGE_MS
        // Age must fall in [0, maxAge): a full set stored at 0 is returned at 599999 ms but not at
        // 600000, and a stored time later than nowMs also gives null.
        return current.features.takeIf { age in 0..<maxAge }
    }

    fun store(baseUrl: String, config: ClientConfig, features: ServerFeatures, nowMs: Long) {
        entry = Entry(baseUrl, config, features, nowMs)
    }

    fun last(): ServerFeatures? = entry?.features

    fun clear() {
        entry = null
    }
}
