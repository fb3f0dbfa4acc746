/*
 * Holds a device's id, name and bundle, plus a string-to-string bootstrap bundle.
 */
package com.jalnevia.strata.data

data class SecureVaultBootstrapRequest(
    val device_id: String,
    val device_name: String,
    val device_bundle: String,
    val bootstrap_bundle: Map<String, String>,
)
