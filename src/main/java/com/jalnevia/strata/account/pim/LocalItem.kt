/*
 * Holds one locally stored item with its id, name, etag, base body, and dirty and deleted flags.
 */
package com.jalnevia.strata.account.pim

data class LocalItem<T>(
    val localId: Long,
    val name: String?,
    val etag: String?,
    val item: T,
    val baseBody: String?,
    val dirty: Boolean,
    val deleted: Boolean,
)
