package com.jalnevia.strata.backup

import com.jalnevia.strata.data.BlockFrames
import com.jalnevia.strata.data.ScdcChunker

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.zip.Deflater
import java.util.zip.Inflater

import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Crypto and codec primitives for backup repositories.
 *
 * Crypto is selected by whether keys are present (the unlocked [RepoKeys]), not by an encrypted
 * flag. Frame bytes: `[codec][body]`. Encryption compresses before encrypting and uses a random
 * nonce and an AAD string per object.
 */
object RepoCrypto {
    const val KDF = "pbkdf2-hmac-sha256"
    const val CIPHER = "aes-256-gcm"
    const val DEFAULT_ITERATIONS = 600_000
    const val NONCE_BYTES = 12
    const val CODEC_STORED: Byte = 0
    const val CODEC_ZLIB: Byte = 1

    private const val TAG_BITS = 128
    private const val KEY_CHECK_TEXT = "strata-repo-v1 key check"

    private val random = SecureRandom()

    // AAD strings.
    fun aadBlock(blockId: String) = "strata-repo-v1:block:$blockId"
    fun aadSnapshot(snapshotId: String) = "strata-repo-v1:snapshot:$snapshotId"
    fun aadDevice(deviceId: String) = "strata-repo-v1:device:$deviceId"
    private const val AAD_KEY_CHECK = "strata-repo-v1:keycheck"

    fun randomBytes(count: Int): ByteArray = ByteArray(count).also(random::nextBytes)

    /** HMAC-SHA256. */
    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    /**
     * PBKDF2-HMAC-SHA256 master secret, computed manually.
     * One block (dkLen = 32 = hLen): T1 = HMAC(P, S || INT(1)); c rounds. The UTF-8 passphrase is
     * the password octet string; a zero-length passphrase maps to a single zero byte.
     */
    fun pbkdf2(passphrase: String, salt: ByteArray, iterations: Int): ByteArray {
        require(iterations >= 1) { "iterations must be positive" }
        // SecretKeySpec rejects an empty key. HMAC zero-pads short keys, so a single zero byte
        // gives the same MAC as an empty password.
        val pass = passphrase.toByteArray(Charsets.UTF_8).let { if (it.isEmpty()) ByteArray(1) else it }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pass, "HmacSHA256"))
        mac.update(salt)
        mac.update(byteArrayOf(0, 0, 0, 1)) // INT(1)
        var current = mac.doFinal()
        // This is a copy because current is overwritten in place each round. result accumulates U1
        // xor U2 xor ... xor Uc.
        val result = current.copyOf()
        var round = 1
        // With iterations = 1 the loop never runs and the result is T1 = U1.
        while (round < iterations) {
            mac.update(current)
            // update has already consumed the previous U, so doFinal can write the next U into the
            // same array.
            mac.doFinal(current, 0)
            for (i in result.indices) result[i] = (result[i].toInt() xor current[i].toInt()).toByte()
            round++
        }
        return result
    }

    /** Derive the enc + id keys from the PBKDF2 master. */
    fun deriveKeys(master: ByteArray): RepoKeys =
        RepoKeys(
            encKey = hmacSha256(master, "strata-repo-v1 enc".toByteArray(Charsets.US_ASCII)),
            idKey = hmacSha256(master, "strata-repo-v1 id".toByteArray(Charsets.US_ASCII)),
        )

    fun deriveKeys(passphrase: String, salt: ByteArray, iterations: Int): RepoKeys =
        deriveKeys(pbkdf2(passphrase, salt, iterations))

    /** blockId = HMAC-SHA256(idKey, sha256Raw) hex; plaintext sha in plaintext mode. */
    fun blockId(sha256: String, keys: RepoKeys?): String =
        if (keys != null) {
            // The HMAC runs over the raw 32 digest bytes, not the hex text. Changing the input
            // form would change every encrypted blockId.
            ScdcChunker.hex(hmacSha256(keys.idKey, BlockFrames.hexToBytes(sha256)))
        } else {
            sha256
        }

    /** SHA-256 of a range, as hex. */
    fun sha256Hex(data: ByteArray, offset: Int = 0, length: Int = data.size): String =
        ScdcChunker.hex(MessageDigest.getInstance("SHA-256").run {
            update(data, offset, length)
            digest()
        })

    // --- AEAD. ---

    /** AES-256-GCM seal -> `[nonce 12][ciphertext||16-byte tag]`. */
    fun seal(encKey: ByteArray, plaintext: ByteArray, aad: String, nonce: ByteArray = randomBytes(NONCE_BYTES)): ByteArray {
        require(nonce.size == NONCE_BYTES) { "GCM nonce is $NONCE_BYTES bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A nonce must never repeat under one encKey in GCM. Callers passing an explicit nonce
            // take on that rule.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(encKey, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(aad.toByteArray(Charsets.UTF_8))
        }
        // Output size is 12 + plaintext.size + 16. An empty plaintext yields exactly 28 bytes.
        return nonce + cipher.doFinal(plaintext)
    }

    /** Inverse of [seal]; throws [RepoCorruptException] on a bad key, wrong aad, or tampering. */
    fun open(encKey: ByteArray, blob: ByteArray, aad: String): ByteArray {
        // 28 bytes (nonce plus tag) is the smallest blob seal can produce.
        if (blob.size < NONCE_BYTES + TAG_BITS / 8) throw RepoCorruptException("encrypted file is too short")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The nonce is read back from the first 12 bytes of the blob.
            init(Cipher.DECRYPT_MODE, SecretKeySpec(encKey, "AES"), GCMParameterSpec(TAG_BITS, blob, 0, NONCE_BYTES))
            updateAAD(aad.toByteArray(Charsets.UTF_8))
        }
        return try {
            cipher.doFinal(blob, NONCE_BYTES, blob.size - NONCE_BYTES)
        } catch (e: AEADBadTagException) {
            throw RepoCorruptException("authentication failed ($aad)")
        } catch (e: BadPaddingException) {
            throw RepoCorruptException("authentication failed ($aad)")
        }
    }

    /** The key-check file: encrypted known plaintext proving the passphrase. */
    fun keyCheck(keys: RepoKeys, nonce: ByteArray = randomBytes(NONCE_BYTES)): ByteArray =
        seal(keys.encKey, KEY_CHECK_TEXT.toByteArray(Charsets.US_ASCII), AAD_KEY_CHECK, nonce)

    fun verifyKeyCheck(keys: RepoKeys, keyCheckBlob: ByteArray) {
        // Any authentication failure, including a damaged key-check file, is reported as a wrong
        // passphrase.
        val plain = try {
            open(keys.encKey, keyCheckBlob, AAD_KEY_CHECK)
        } catch (e: RepoCorruptException) {
            throw WrongPassphraseException()
        }
        if (!plain.contentEquals(KEY_CHECK_TEXT.toByteArray(Charsets.US_ASCII))) {
            throw WrongPassphraseException()
        }
    }

    // --- Compress-before-encrypt codec. ---

    /** Extensions that are already compressed or dense; storing skips zlib for these. */
    private val COMPRESSED_EXTENSIONS = setOf(
        "jpg", "jpeg", "heic", "heif", "png", "webp", "gif",
        "mp4", "mov", "mkv", "webm", "mp3", "aac", "m4a", "ogg", "opus", "flac",
        "zip", "7z", "rar", "gz", "xz", "zst", "apk", "aab",
        "pdf", "docx", "xlsx", "pptx",
        "3gp", "avif", "dng",
    )

    fun mayCompress(name: String?): Boolean {
        // The last '/' is stripped first, so a dot in a directory name is ignored. No name, or no
        // dot, gives an empty extension and allows compression. For "a.tar.gz" only "gz" counts.
        val ext = name?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase().orEmpty()
        return ext !in COMPRESSED_EXTENSIONS
    }

    fun zlib(data: ByteArray, offset: Int = 0, length: Int = data.size): ByteArray {
        val deflater = Deflater(6)
        try {
            deflater.setInput(data, offset, length)
            deflater.finish()
            val out = ByteArrayOutputStream(maxOf(64, length / 2))
            val buf = ByteArray(64 * 1024)
            while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf))
            return out.toByteArray()
        } finally {
            deflater.end()
        }
    }

    /** Inflate, capping output at 64 MiB (zip-bomb defense). */
    fun inflate(data: ByteArray, offset: Int, length: Int, expectedSize: Int = -1): ByteArray {
        val inflater = Inflater()
        try {
            inflater.setInput(data, offset, length)
            // Output is presized to expectedSize when given. Otherwise the guess is three times
            // the input.
            val out = ByteArrayOutputStream(if (expectedSize > 0) expectedSize else maxOf(64, length * 3))
            val buf = ByteArray(64 * 1024)
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                // No output while the inflater wants more input means the stream ended before its
                // end marker. Without this check the loop would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw RepoCorruptException("truncated zlib stream")
                }
                out.write(buf, 0, n)
                // The cap is checked after each write, so up to one 64 KiB buffer past 64 MiB can
                // be held before the throw.
                if (out.size() > 64 shl 20) throw RepoCorruptException("zlib stream expands past 64 MiB")
            }
            return out.toByteArray()
        } catch (e: java.util.zip.DataFormatException) {
            throw RepoCorruptException("bad zlib stream: ${e.message}")
        } finally {
            inflater.end()
        }
    }

    /** Size of the leading sample used to judge whether a large payload is worth compressing. */
    private const val SAMPLE_BYTES = 64 * 1024

    /**
     * Frame a payload: `[1][zlib]` when it actually helps, else `[0][raw]`.
     * Payloads larger than the sample are first judged on a deflate of their leading sample.
     */
    fun frame(data: ByteArray, allowCompression: Boolean): ByteArray {
        // Empty data, or data compression is not allowed for, is always framed as stored.
        if (allowCompression && data.isNotEmpty()) {
            val sampleLen = minOf(SAMPLE_BYTES, data.size)
            // Payloads of at most 64 KiB skip sampling. Larger ones compress fully only if the
            // first 64 KiB deflates to at most 58982 bytes (65536 * 9 / 10).
            val sampleCompressed = data.size <= SAMPLE_BYTES || zlib(data, 0, sampleLen).size <= sampleLen * 9 / 10
            if (sampleCompressed) {
                val z = zlib(data)
                // zlib is kept only if strictly smaller, so a frame is never more than data.size +
                // 1 bytes.
                if (z.size < data.size) return byteArrayOf(CODEC_ZLIB) + z
            }
        }
        val out = ByteArray(data.size + 1)
        out[0] = CODEC_STORED
        System.arraycopy(data, 0, out, 1, data.size)
        return out
    }

    fun unframe(frame: ByteArray): ByteArray {
        if (frame.isEmpty()) throw RepoCorruptException("empty frame")
        return when (frame[0]) {
            CODEC_STORED -> frame.copyOfRange(1, frame.size)
            CODEC_ZLIB -> inflate(frame, 1, frame.size - 1)
            else -> throw RepoCorruptException("unknown codec ${frame[0].toInt() and 0xff}")
        }
    }

    // --- Per-object encode/decode (data blocks). ---

    /** encode: frame, then when enc: AEAD-seal keyed by blockId. plain mode returns frame verbatim. */
    fun encodeBlock(
        data: ByteArray,
        blockId: String,
        keys: RepoKeys?,
        allowCompression: Boolean,
        nonce: ByteArray? = null,
    ): ByteArray {
        val framed = frame(data, allowCompression)
        // The AAD binds the ciphertext to blockId, so stored bytes placed under another id fail to
        // open.
        return if (keys != null) seal(keys.encKey, framed, aadBlock(blockId), nonce ?: randomBytes(NONCE_BYTES)) else framed
    }

    /** decode + verify: returns the plaintext and checks sha256 is the one the blockId was addressed by. */
    fun decodeBlock(stored: ByteArray, sha256: String, blockId: String, keys: RepoKeys?): ByteArray {
        val framed = if (keys != null) open(keys.encKey, stored, aadBlock(blockId)) else stored
        val plain = unframe(framed)
        val actual = sha256Hex(plain)
        // This hash check also runs in plain mode, where no authentication protects the bytes.
        if (actual != sha256) throw RepoCorruptException("block $blockId decodes to $actual, expected $sha256")
        return plain
    }

    /** encode/decode a JSON document; plain mode stores the raw UTF-8 JSON. */
    fun encodeDocument(json: String, keys: RepoKeys?, aad: String, nonce: ByteArray? = null): ByteArray {
        val raw = json.toByteArray(Charsets.UTF_8)
        return if (keys != null) {
            // Only encrypted documents carry the codec byte. Plain mode writes bare JSON.
            seal(keys.encKey, frame(raw, allowCompression = true), aad, nonce ?: randomBytes(NONCE_BYTES))
        } else {
            raw
        }
    }

    fun decodeDocument(stored: ByteArray, keys: RepoKeys?, aad: String): String {
        val plain = when {
            keys != null -> unframe(open(keys.encKey, stored, aad))
            // UTF-8 JSON never starts with byte 0 or 1, so a leading codec byte reliably marks a
            // framed plain document.
            stored.isNotEmpty() && (stored[0] == CODEC_STORED || stored[0] == CODEC_ZLIB) -> unframe(stored)
            else -> stored // plaintext mode without our codec: raw UTF-8 JSON
        }
        return String(plain, Charsets.UTF_8)
    }

    // --- base64. ---
    fun b64(data: ByteArray): String = data.toByteString().base64()
    fun unb64(text: String): ByteArray =
        text.trim().decodeBase64()?.toByteArray() ?: throw RepoCorruptException("bad base64")
}
