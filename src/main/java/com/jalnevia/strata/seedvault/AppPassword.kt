/*
 * Holds one app password record, with its password value, scope and device.
 */
package com.jalnevia.strata.seedvault

/**
 * createdAt is nullable, so the creation time may be absent.
 */
data class AppPassword(
    val id: String,
    val username: String,
    val password: String,
    val scope: String,
    val deviceName: String,
    val createdAt: String?,
)
