package com.jalnevia.strata.identity

/**
 * The persisted device identity.
 *
 *  * [deviceId] — the identity this install's data is attributed to.
 *  * [fingerprint] — coarse platform attestation (see [InstallFingerprint]).
 *  * [handledHintDeviceId] — the last advertised device this install dealt with,
 *    so a given hint is handled only once.
 */
data class IdentityRecord(
    val deviceId: String,
    val fingerprint: String,
    val handledHintDeviceId: String? = null,
)
