package com.jalnevia.strata.backup

/** A block payload held in memory together with its SHA-256 and an optional name hint. */
class PendingBlock(
    val sha256: String,
    val data: ByteArray,
    val nameHint: String?
)
