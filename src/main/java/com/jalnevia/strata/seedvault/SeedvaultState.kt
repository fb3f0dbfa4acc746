package com.jalnevia.strata.seedvault

/**
 * Everything the Seedvault panel can be in.
 */
sealed class SeedvaultState {
    /** Full-screen spinner while the status is read. */
    object Loading : SeedvaultState()

    /**
     * Status and lastBackup always come from one status read. Only credentials changes without a
     * reload.
     */
    data class Ready(
        val status: SeedvaultStatus,
        val lastBackup: LastBackup,
        /**
         * The freshly created app password, or null when there is none
         * to show (→ [SeedvaultCredentials]).
         */
        val credentials: SeedvaultCredentials?,
    ) : SeedvaultState()

    /**
     * A call failed. [signInAgain] is set when the request was
     * unauthorized or this device has no key.
     */
    data class Failed(
        val message: String,
        val signInAgain: Boolean,
        val code: String?,
    ) : SeedvaultState()
}
