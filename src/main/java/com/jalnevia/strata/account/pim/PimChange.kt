/*
 * Describes one reported change to a named item; isDelete is true only for type "delete".
 */
package com.jalnevia.strata.account.pim

data class PimChange(
    val type: String,
    val name: String,
    val uid: String?,
    val rev: Long,
    val etag: String?,
) {
    val isDelete: Boolean get() = type == "delete"
}
