package com.jalnevia.strata.data

/**
 * Document entry stored and listed through VaultCacheDao's document methods.
 */
data class VaultDocumentEntity(
  val path: String,
  val size: Long
)
