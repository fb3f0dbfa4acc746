package com.jalnevia.strata.ui.backup

import android.content.Context

import com.jalnevia.strata.identity.DeviceIdentityChecker

/**
 * Writes the restore hint for this device.
 * Best-effort: any failure is ignored.
 */
internal fun refreshRestoreHint(app: Context) {
    // Failures while constructing the checker are swallowed too, not just the write.
    runCatching { DeviceIdentityChecker(app).writeRestoreHint() }
}
