/*
 * Cryptographic helpers for the vault: random salts and bytes, a master key stretched from a
 * passphrase, context-bound subkeys, AES-GCM envelopes returned as maps, and URL and device-id
 * formatting. deriveMasterKey yields 32 bytes that deriveSubkey can expand, and a 32-byte subkey
 * fits encodeEnvelope as an AES-256 key. One SecureRandom and one Gson instance are shared by all
 * calls.
 */
package com.jalnevia.strata.data

import android.util.Base64
import com.google.gson.Gson
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object VaultCrypto {
  private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
  private const val AES_ALGORITHM = "AES"
  private const val AES_GCM_TRANSFORM = "AES/GCM/NoPadding"
  private const val ALG = "AES-256-GCM"
  private const val VERSION = 1

  private val random = SecureRandom()
  private val gson = Gson()

  fun randomSalt(): ByteArray = ByteArray(16).also(random::nextBytes)

  fun randomBytes(length: Int): ByteArray = ByteArray(length).also(random::nextBytes)

  fun deriveMasterKey(passphrase: String, salt: ByteArray): ByteArray {
    // 120,000 PBKDF2 iterations make each passphrase guess costly, and the 256-bit output gives a
    // 32-byte key.
    val spec = PBEKeySpec(passphrase.toCharArray(), salt, 120_000, 256)
    val skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
    return skf.generateSecret(spec).encoded
  }

  fun deriveSubkey(masterKey: ByteArray, context: String, length: Int = 32): ByteArray {
    // The prefix keeps these subkeys apart from keys derived with the same context string under
    // any other label.
    val contextBytes = "strata-vault:$context".toByteArray(Charsets.UTF_8)
    // HKDF-SHA256: extract with an all-zero salt, then expand with the context as info
    val extractMac = Mac.getInstance("HmacSHA256")
    extractMac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
    val pseudoRandomKey = extractMac.doFinal(masterKey)
    val blocks = mutableListOf<Byte>()
    var previous = ByteArray(0)
    var counter: Byte = 1
    // Each HMAC round adds 32 bytes. For length 40, two rounds produce 64 bytes, which are then
    // cut to 40.
    while (blocks.size < length) {
      val mac = Mac.getInstance("HmacSHA256")
      mac.init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))
      mac.update(previous)
      mac.update(contextBytes)
      mac.update(byteArrayOf(counter))
      previous = mac.doFinal()
      blocks.addAll(previous.toList())
      counter++
    }
    return blocks.take(length).toByteArray()
  }

  fun encodeEnvelope(
    key: ByteArray,
    plaintext: ByteArray,
    metadata: Map<String, Any> = emptyMap()
  ): Map<String, Any?> {
    // A new 12-byte nonce is made on every call, because reusing a nonce under the same GCM key
    // breaks confidentiality.
    val nonce = randomBytes(12)
    val cipher = Cipher.getInstance(AES_GCM_TRANSFORM)
    // The 128-bit tag is appended to the ciphertext, so the ciphertext is 16 bytes longer than the
    // plaintext.
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, AES_ALGORITHM), GCMParameterSpec(128, nonce))
    val ciphertext = cipher.doFinal(plaintext)
    val envelope = linkedMapOf<String, Any?>(
      "version" to VERSION,
      "alg" to ALG,
      "nonce" to b64UrlEncode(nonce),
      "ciphertext" to b64UrlEncode(ciphertext)
    )
    // The "meta" entry appears only when metadata is given.
    if (metadata.isNotEmpty()) envelope["meta"] = metadata
    return envelope
  }

  fun canonicalJsonBytes(payload: Any): ByteArray = gson.toJson(payload).toByteArray(Charsets.UTF_8)

  /**
   * Uses the URL-safe alphabet with no padding and no line breaks, so the result can sit inside
   * URLs.
   */
  fun b64UrlEncode(value: ByteArray): String =
    Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  fun buildPublicSnapshotUrl(baseUrl: String, token: String, snapshotKey: ByteArray): String {
    val root = baseUrl.trimEnd('/')
    val key = b64UrlEncode(snapshotKey)
    // The key goes after '#', in the fragment, which browsers do not send to the server.
    return "$root/vault/public/$token.runic#$key"
  }

  fun generateDeviceId(): String {
    val raw = UUID.randomUUID().toString().replace("-", "")
    // Removing the hyphens leaves 32 hex characters, and 24 of them are kept, so an id is 28
    // characters long.
    return "dev_${raw.take(24)}"
  }
}
