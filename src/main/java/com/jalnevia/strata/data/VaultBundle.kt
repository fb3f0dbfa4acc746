/*
 * Immutable record of one vault's identity, device, salt, master key and creation time.
 */
package com.jalnevia.strata.data

data class VaultBundle(
  val vaultId: String,
  val deviceId: String,
  val deviceName: String,
  val salt: String,
  val masterKey: String,
  val createdAtEpochMs: Long
)
