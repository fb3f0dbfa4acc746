/*
 * Request settings for organizing one path; asksForSomething is false only when sort, rename and
 * duplicates are all off.
 */
package com.jalnevia.strata.organize

data class OrganizeOptions(
    val path: String,
    val recursive: Boolean = false,
    val sort: Boolean = true,
    val rename: Boolean = true,
    val duplicates: Boolean = false,
    val instruction: String = "",
) {
    val asksForSomething: Boolean get() = sort || rename || duplicates
}
