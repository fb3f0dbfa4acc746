package com.jalnevia.strata.identity

/**
 * The outcome of the identity check; each variant names what the caller does next:
 *  * [Record] — known device.
 *  * [Confirmed] — known device; this install's own id, [deviceId], was confirmed.
 *  * [OfferAdoption] — another device's data may be adopted, on the user's say-so.
 *  * [Cloned] — the `device_id` belongs to another install (a cloned or restored
 *    `nb_identity.json`).
 *  * [Fresh] — nothing recorded yet.
 */
sealed class IdentityDecision {
    /**
     * Record and Confirmed both carry a device id; only Confirmed means it is this install's own
     * id.
     */
    data class Record(val deviceId: String) : IdentityDecision()
    data class Confirmed(val deviceId: String) : IdentityDecision()
    data class OfferAdoption(val previousDeviceId: String, val previousName: String?) : IdentityDecision()
    data class Cloned(val deviceId: String, val previousName: String?) : IdentityDecision()
    /**
     * A singleton, since a fresh install has no id or name to carry.
     */
    object Fresh : IdentityDecision()
}
