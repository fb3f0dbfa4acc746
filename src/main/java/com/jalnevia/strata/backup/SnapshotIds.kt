package com.jalnevia.strata.backup

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Snapshot identity and timestamps. The id sorts lexically in time order, so a plain sort of
 * the listing is also a chronological order. Timestamps are UTC with a fixed `Z` suffix.
 */
object SnapshotIds {
  /**
   * One generator shared by every id created in this process.
   */
  private val random = SecureRandom()

  /**
   * A fresh snapshot id of the form `YYYYMMDDTHHMMSSZ-<8 hex>`. The random tail makes two
   * snapshots started the same second distinct.
   */
  fun create(nowMs: Long = System.currentTimeMillis()): String {
    val stamp = formatter("yyyyMMdd'T'HHmmss'Z'").format(Date(nowMs))
    // Four random bytes, each masked to 0..255 and printed as two lowercase hex digits, give the
    // 8-character tail.
    val tail = ByteArray(4).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return "$stamp-$tail"
  }

  /** Epoch-millis to an ISO-8601 UTC string with a `Z` suffix. */
  fun iso(ms: Long): String = formatter("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date(ms))

  /** Parse an ISO-8601 UTC string with a `Z` suffix, ignoring fractional seconds; `null` if unreadable. */
  fun parseIso(text: String?): Long? {
    if (text.isNullOrBlank()) return null
    // The pattern has no fraction field, so ".123Z" is cut back to "Z" before parsing.
    val normal = text.replace(Regex("\\.\\d+Z$"), "Z")
    return try {
      formatter("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(normal)?.time
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * A new formatter per call, since SimpleDateFormat is not thread-safe; US locale and UTC keep
   * output independent of device settings.
   */
  private fun formatter(pattern: String): SimpleDateFormat = SimpleDateFormat(pattern, Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }
}
