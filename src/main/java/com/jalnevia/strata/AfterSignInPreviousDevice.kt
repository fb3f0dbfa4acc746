package com.jalnevia.strata

/** Looks up the device id of a previous install; null when the lookup fails. */
internal class AfterSignInPreviousDevice(private val activity: StrataActivity) {
    /**
     * A failed lookup and an absent previous id both return null.
     */
    suspend operator fun invoke(): String? =
        runCatching { activity.identityChecker.previousInstallDeviceId() }.getOrNull()
}
