package com.jalnevia.strata.identity

import java.security.MessageDigest

/**
 * Coarse platform attestation: never the raw Android ID, but a SHA-256 hash of
 * `androidId:installId`, truncated to 32 hex chars.
 */
object InstallFingerprint {

    /** The 32-hex-char fingerprint; a missing [androidId] hashes as empty. */
    fun of(androidId: String?, installId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val basis = (androidId ?: "") + ":" + installId
        // Kotlin's toByteArray() defaults to UTF-8, so the same inputs always hash alike.
        val hash = digest.digest(basis.toByteArray())
        // SHA-256 gives 32 bytes, or 64 hex chars; the first 32 chars keep 16 bytes.
        return hash.joinToString("") { "%02x".format(it) }.take(32)
    }
}
