/*
 * Fixes the settings of the chunker named by NAME: chunks of 512 KiB minimum, 2 MiB average and 8
 * MiB maximum, two masks, and a 256-entry gear table.
 */
package com.jalnevia.strata.data

import java.security.MessageDigest

// Content-defined chunking parameters and the gear table derived from a fixed seed.
object Scdc {
    const val NAME = "scdc-1"
    const val MIN_SIZE = 512 * 1024
    const val AVG_SIZE = 2 * 1024 * 1024
    const val MAX_SIZE = 8 * 1024 * 1024
    const val MASK_S = -512
    const val MASK_L = -8192

    /**
     * Each entry is the first four SHA-256 bytes, read big-endian, of the seed followed by the
     * index byte.
     */
    val GEAR = IntArray(256).also { result ->
        repeat(256) { index ->
            val digest = MessageDigest.getInstance("SHA-256").digest("strata-cdc-gear-v1".toByteArray(Charsets.US_ASCII) + byteArrayOf(index.toByte()))
            result[index] = ((digest[0].toInt() and 255) shl 24) or ((digest[1].toInt() and 255) shl 16) or
                ((digest[2].toInt() and 255) shl 8) or (digest[3].toInt() and 255)
        }
    }
}
