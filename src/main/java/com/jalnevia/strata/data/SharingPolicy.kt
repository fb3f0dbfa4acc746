/*
 * Groups a version with link and user-share policies, each nullable and null by default.
 */
package com.jalnevia.strata.data

data class SharingPolicy(
    val version: Int? = null,
    val links: LinkPolicy? = null,
    val user_shares: UserSharePolicy? = null
)
