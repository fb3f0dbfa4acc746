package com.jalnevia.strata.restore

/** Everything needed to run a restore. */
data class RestoreRequest(
    val destinationId: String,
    val deviceId: String,
    val snapshotId: String,
    val sets: Set<String>,
    /** Tree URI for the `files` set, or `null`. */
    val filesTree: String? = null,
    /** Per-set tree URI for the other folder-based sets (e.g. `photos` / `audio` chosen folders). */
    val directTrees: Map<String, String> = emptyMap(),
    /** A human-readable device label. */
    val deviceName: String = "",
    /** The account type for a contacts import; null when none is chosen. */
    val contactsAccountType: String? = null,
    val contactsAccountName: String? = null
)
