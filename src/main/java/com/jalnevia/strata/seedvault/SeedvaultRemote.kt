package com.jalnevia.strata.seedvault

import java.io.IOException

/**
 * The I/O seam of [SeedvaultPresenter], so the presenter can be tested
 * without a network.
 */
interface SeedvaultRemote {
    fun status(): SeedvaultStatus

    /**
     * Only this method declares IOException, which matters to Java callers.
     */
    @Throws(IOException::class)
    fun createAppPassword(deviceName: String): AppPassword

    fun revoke(id: String)
}
