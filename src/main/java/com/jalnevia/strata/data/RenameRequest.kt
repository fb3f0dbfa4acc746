/*
 * Request payload that holds a path and a new_name string.
 */
package com.jalnevia.strata.data

data class RenameRequest(val path: String, val new_name: String)
