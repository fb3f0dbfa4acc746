package com.jalnevia.strata.update

import com.jalnevia.strata.data.ClientUpdate
import com.jalnevia.strata.data.ScdcChunker
import com.jalnevia.strata.data.UpdateDecision
import com.jalnevia.strata.nativebridge.RestrictedSettings
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/** Whether an offered update may be installed by the app itself, and the checks on its bytes. */
object UpdatePolicy {

    /** Installers that update the app themselves: their builds are sent back to the store. */
    val STORE_INSTALLERS: Set<String> = RestrictedSettings.TRUSTED_INSTALLERS

    /**
     * A store install is left to the store. An update without a checksum and size cannot be
     * verified, so it is never installed. A manual request installs otherwise; a background one
     * also needs auto-install on for the user and the server, a build that has not failed to
     * install before, and this install inside the server's rollout percentage.
     */
    fun decide(
        decision: UpdateDecision,
        manual: Boolean,
        autoInstall: Boolean,
        lastFailedCode: Int,
        rollout: ClientUpdate,
        installId: String,
        installer: String?,
    ): AutoInstall = when {
        installer != null && installer in STORE_INSTALLERS -> AutoInstall.Store(installer)
        decision.sha256 == null || (decision.sizeBytes ?: 0L) <= 0L ->
            AutoInstall.No("the update list names no checksum or size for this build")
        manual -> AutoInstall.Yes
        !autoInstall -> AutoInstall.No("automatic installs are switched off")
        !rollout.autoInstall -> AutoInstall.No("the server has paused automatic installs")
        decision.versionCode == lastFailedCode -> AutoInstall.No("this build failed to install before")
        rolloutBucket(installId) >= rollout.rolloutPercent -> AutoInstall.No("this device is not in the rollout yet")
        else -> AutoInstall.Yes
    }

    /** A stable 0..99 slot for this install, from its id. */
    private fun rolloutBucket(installId: String): Int =
        (sha256Hex(installId.byteInputStream()).take(8).toLong(16) % 100).toInt()

    fun sha256Hex(file: File): String = file.inputStream().use { sha256Hex(it) }

    fun sha256Hex(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return ScdcChunker.hex(digest.digest())
    }

    /**
     * Checks the release signature of [file]. No release public key is known to this build, so
     * nothing can be verified: the answer is always null, which the caller counts as a failure.
     */
    @Suppress("UNUSED_PARAMETER")
    fun verifyEd25519(file: File, signature: String): Boolean? = null
}
