package com.jalnevia.strata.identity

/** Identity fields carried by a restore hint. */
data class HintIdentity(val deviceId: String?, val fingerprint: String?, val deviceName: String?)
