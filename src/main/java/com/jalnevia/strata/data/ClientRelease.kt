/*
 * Describes one client release, with a default for every field so that partial data still builds
 * an instance.
 */
package com.jalnevia.strata.data

/**
 * Only signed is non-null, and it reads as false when absent.
 */
data class ClientRelease(
    val version: String? = null,
    val version_code: Int? = null,
    val url: String? = null,
    val store_url: String? = null,
    val sha256: String? = null,
    val size_bytes: Long? = null,
    val signed: Boolean = false,
    val min_supported: String? = null,
    val notes: String? = null,
)
