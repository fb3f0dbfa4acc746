package com.jalnevia.strata.account.pim

/**
 * The result of a successful PUT.
 *
 * @property created whether the resource was newly created (vs replaced).
 * @property name the resource name the server confirms.
 * @property etag the server etag.
 * @property syncToken the sync token, if the server reported one.
 */
public data class PimPutResult(
    val created: Boolean,
    val name: String,
    val etag: String,
    val syncToken: String?,
)
