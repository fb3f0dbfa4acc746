/*
 * Checks UpdatePolicy.decide, which turns an offered UpdateDecision plus local state into an
 * AutoInstall verdict. A store installer, or an offer lacking a hash or a size, is never installed
 * here, even on request. A background install needs every gate open, while a manual one skips
 * them.
 */
package com.jalnevia.strata.update

import com.jalnevia.strata.data.ClientUpdate
import com.jalnevia.strata.data.UpdateDecision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The gates between an offered update and an install the app starts itself. */
class UpdatePolicyTest {
    /**
     * A 64-character hex string, the length of a SHA-256 digest, and a size of 4096 bytes; the
     * tests null out each of these in turn.
     */
    private val offer = UpdateDecision("1.8.0", 15, "https://strata.example/s.apk", false, null, 4096L, "ab".repeat(32))

    private fun decide(
        decision: UpdateDecision = offer,
        manual: Boolean = false,
        autoInstall: Boolean = true,
        lastFailedCode: Int = 0,
        rollout: ClientUpdate = ClientUpdate(),
        installer: String? = null,
    ) = UpdatePolicy.decide(decision, manual, autoInstall, lastFailedCode, rollout, "0123456789abcdef", installer)

    @Test
    fun storeBuildsAndUnverifiableBuildsAreNotInstalledHere() {
        assertEquals(AutoInstall.Store("com.android.vending"), decide(installer = "com.android.vending", manual = true))
        assertTrue(decide(offer.copy(sha256 = null), manual = true) is AutoInstall.No)
        assertTrue(decide(offer.copy(sizeBytes = null), manual = true) is AutoInstall.No)
    }

    @Test
    fun aBackgroundInstallNeedsEveryGateAManualOneDoesNot() {
        assertEquals(AutoInstall.Yes, decide())
        // A last failed code equal to the offer's version code 15 closes the gate, where the
        // default 0 leaves it open.
        for (closed in listOf(
            decide(autoInstall = false),
            decide(rollout = ClientUpdate(autoInstall = false)),
            decide(lastFailedCode = 15),
            decide(rollout = ClientUpdate(rolloutPercent = 0)),
        )) assertTrue(closed.toString(), closed is AutoInstall.No)
        assertEquals(AutoInstall.Yes, decide(manual = true, autoInstall = false, lastFailedCode = 15, rollout = ClientUpdate(autoInstall = false, rolloutPercent = 0)))
    }
}
