/*
 * Carries a path plus restore and from_trash flags, both false by default.
 */
package com.jalnevia.strata.data

data class PathRequest(val path: String, val restore: Boolean = false, val from_trash: Boolean = false)
