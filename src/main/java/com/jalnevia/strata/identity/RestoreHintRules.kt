package com.jalnevia.strata.identity

/**
 * Decides, per launch, whether the sign-in form is pre-filled from the
 * restore hint.
 *
 * Pre-filling happens only when there is no local session, the hint
 * records a fingerprint, and that fingerprint differs from the current
 * identity's.
 *
 * "Once" is per recorded hint and persists on disk through the applied
 * marker; re-reading the same hint re-arms nothing.
 */
object RestoreHintRules {

    /**
     * What the launch should do with the pre-login hint.
     * [hasSession] = a local session already exists (signed-in);
     * [currentFingerprint] = fingerprint of the CURRENT local identity;
     * [alreadyAppliedMarker] = what this device already applied
     * (from disk), or null.
     */
    fun decide(
        hint: RestoreHintData?,
        hasSession: Boolean,
        currentFingerprint: String,
        alreadyAppliedMarker: String?,
    ): HintAction {
        // decide only reads the marker. Unless markApplied is called, the same hint prefills again
        // on every launch.
        if (hint == null) return HintAction.None
        if (hasSession) return HintAction.None
        // Pre-fill only when the hint records an identity that differs
        // from the one we're already on.
        if (hint.fingerprint != null && hint.fingerprint != currentFingerprint) {
            return if (alreadyAppliedMarker == marker(hint)) {
                HintAction.None // this hint was already applied once
            } else {
                HintAction.PrefillSignIn(hint.serverUrl, hint.username, hint.deviceId, hint.deviceName)
            }
        }
        return HintAction.None
    }

    /** The on-disk marker for [hint]: its identity plus when it was written,
     *  so rewriting the hint file with the SAME identity re-arms the prompt. */
    fun marker(hint: RestoreHintData): String = "${hint.fingerprint}:${hint.writtenAtMs}"
}
