package com.jalnevia.strata.backup

/**
 * Every field defaults to null, so an empty instance carries no credentials.
 */
data class RepoAccess(
    val passphrase: String? = null,
    val cachedKeys: RepoKeys? = null,
    val create: RepoCreateOptions? = null,
    /** Optional callback that receives the repository keys and an accompanying string. */
    val onKeys: ((RepoKeys, String) -> Unit)? = null,
)
