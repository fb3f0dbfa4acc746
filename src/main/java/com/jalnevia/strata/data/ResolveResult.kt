/*
 * Holds a nullable state, a restored count and a list of conflict strings.
 */
package com.jalnevia.strata.data

data class ResolveResult(val state: String?, val restored: Long, val conflicts: List<String>)
