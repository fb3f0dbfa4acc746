package com.jalnevia.strata.backup

/**
 * The observed facts the evaluator classifies.
 */
data class HealthFacts(
    /** Epoch ms "now". */
    val nowMs: Long,
    /** Every backup destination. */
    val destinations: List<DestinationHealthFacts>,
    /** Strata cloud `used` bytes; null when unknown. */
    val quotaUsed: Long? = null,
    /** Strata cloud `limit` bytes; null/0 when unknown. */
    val quotaLimit: Long? = null,
    /** Whether Strata is signed in right now. */
    val signedIn: Boolean = true,
    /** Has the user exempted Strata from battery optimization? */
    val batteryUnrestricted: Boolean = true,
    /** Background use is restricted for the app. */
    val backgroundRestricted: Boolean = false,
    /** App Standby level is rare. */
    val standbyRare: Boolean = false,
    /** Effective media access. */
    val photoAccess: MediaAccessLevel = MediaAccessLevel.FULL,
)
