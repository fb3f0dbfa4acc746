package com.jalnevia.strata.identity

/**
 * Decides whether this install's device id is its own, a copy from another install, or not yet settled.
 */

object DeviceIdentity {

    /**
     * @param currentFingerprint this install's install fingerprint, see [InstallFingerprint].
     * @param record the identity recorded last time one was settled, or null.
     * @param configDeviceId the device id in the backup config, or null.
     * @param hint identity fields from the restore hint, or null.
     */
    fun decide(
        currentFingerprint: String,
        record: IdentityRecord?,
        configDeviceId: String?,
        hint: HintIdentity?,
    ): IdentityDecision {
        // The hint comes from another install when it carries a fingerprint other than this one.
        val hintClones = hint != null &&
            hint.deviceId != null && hint.fingerprint != null &&
            hint.fingerprint != currentFingerprint
        // With no config id, a foreign hint's id is offered for adoption unless the record marks
        // that id as already handled. Otherwise the install is Fresh.
        if (configDeviceId == null) {
            val hintDeviceId = hint?.deviceId
            return if (hintClones && hintDeviceId != null &&
                record?.handledHintDeviceId != hintDeviceId
            ) IdentityDecision.OfferAdoption(hintDeviceId, hint.deviceName)
            else IdentityDecision.Fresh
        }
        // The foreign hint names the same device id as the config.
        val hintCorroboratesConfig = hintClones && hint.deviceId == configDeviceId
        // The fingerprint test precedes the id comparison, so a record from another install yields
        // Cloned even when its id matches the config.
        return when {
            // No record yet: only a corroborating hint marks the config as copied.
            record == null ->
                if (hintCorroboratesConfig) IdentityDecision.Cloned(
                    configDeviceId,
                    hint.deviceName
                ) else IdentityDecision.Record(configDeviceId)
            // The record was written under another fingerprint.
            record.fingerprint != currentFingerprint ->
                IdentityDecision.Cloned(
                    configDeviceId,
                    hint?.deviceName?.takeIf { hintCorroboratesConfig },
                )
            // Same fingerprint and same id: the record stands and nothing new is written.
            record.deviceId == configDeviceId -> IdentityDecision.Confirmed(
                configDeviceId
            )
            // The record is this install's but names another id. A foreign hint naming the config
            // id still marks the config as copied.
            hintCorroboratesConfig -> IdentityDecision.Cloned(configDeviceId, hint.deviceName)
            // Nothing contradicts the config, so it gets recorded.
            else -> IdentityDecision.Record(configDeviceId)
        }
    }

    /** Backups are blocked while the install is judged a clone. */
    fun blocksBackups(decision: IdentityDecision): Boolean = decision is IdentityDecision.Cloned

    /**
     * Whether this launch owes the user a question: a clone to resolve or an adoption to offer.
     */
    fun asksUser(decision: IdentityDecision): Boolean =
        decision is IdentityDecision.Cloned || decision is IdentityDecision.OfferAdoption
}
