package com.jalnevia.strata.backup

/**
 * The unlocked repository keys. [encKey] drives AES-GCM; [idKey] drives the HMAC blockId
 * derivation. Both must be 32 bytes.
 */
class RepoKeys(val encKey: ByteArray, val idKey: ByteArray) {
    init {
        // 32 bytes matches AES-256 and the HMAC-SHA256 output that deriveKeys produces.
        require(encKey.size == 32 && idKey.size == 32) { "repository keys are 32 bytes" }
    }
}
