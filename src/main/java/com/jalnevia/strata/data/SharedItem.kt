/*
 * Describes one item by owner and path; is_dir defaults to false and every other optional field
 * defaults to null.
 */
package com.jalnevia.strata.data

data class SharedItem(
    val owner: String,
    val owner_display: String? = null,
    val path: String,
    val name: String? = null,
    val permission: String? = null,
    val is_dir: Boolean = false,
    val shared_at: String? = null,
    val expires_at: String? = null,
    val note: String? = null
)
