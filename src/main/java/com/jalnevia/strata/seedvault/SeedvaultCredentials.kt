package com.jalnevia.strata.seedvault

/** Connection details for writing into the seedvault. */
data class SeedvaultCredentials(
    val url: String,
    val username: String,
    val password: String,
    val passwordId: String,
)
