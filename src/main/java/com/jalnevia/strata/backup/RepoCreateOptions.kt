/*
 * Passed through RepoAccess.create; carries a nullable passphrase and an iteration count that
 * defaults to 600,000.
 */
package com.jalnevia.strata.backup

data class RepoCreateOptions(
    val passphrase: String?,
    val iterations: Int = 600_000,
)
