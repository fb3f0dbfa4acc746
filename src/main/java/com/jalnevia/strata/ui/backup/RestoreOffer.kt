package com.jalnevia.strata.ui.backup

/**
 * One restore offer: the device and snapshot to restore from, its store sets, and the totals
 * across those sets.
 */
data class RestoreOffer(
  val deviceId: String,
  val deviceName: String,
  val snapshotId: String,
  /** Snapshot finish time as text. */
  val finishedAt: String,
  /** [finishedAt] as epoch millis, or null if unknown. */
  val finishedAtMs: Long?,
  val sets: List<OfferSet>,
) {
  /**
   * Recomputed from sets on every access; an empty list gives 0.
   */
  val files: Long get() = sets.sumOf { it.files }
  val bytes: Long get() = sets.sumOf { it.bytes }
}
