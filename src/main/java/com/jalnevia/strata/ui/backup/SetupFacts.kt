package com.jalnevia.strata.ui.backup

/**
 * The phone's current standing, read once and handed to the logic. Separated from the
 * [android.content.Context] so the logic stays testable without an emulator.
 */
data class SetupFacts(
    val sdkInt: Int,
    /** Whether the device has telephony; without it messages and calls are not offered. */
    val hasTelephony: Boolean,
    val notificationsGranted: Boolean,
    /**
     * Whether the phone has exempted Strata from battery optimization. See
     * [SetupPlan.needsBatteryGuidance].
     */
    val batteryUnrestricted: Boolean,
)
