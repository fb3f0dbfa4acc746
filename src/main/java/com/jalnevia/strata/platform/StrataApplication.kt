package com.jalnevia.strata.platform

import android.app.Application
import com.google.android.material.color.DynamicColors
import com.google.android.material.color.DynamicColorsOptions
import com.jalnevia.strata.R
import com.jalnevia.strata.provider.TransferNotifications

/**
 * Process-wide setup, applied before any Activity: dynamic colors, the
 * transfer-notification channel, and the keep-space-free lifecycle callbacks.
 */
class StrataApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Registered in Application.onCreate, so every activity created afterwards gets the
        // dynamic colors.
        DynamicColors.applyToActivitiesIfAvailable(
            this,
            DynamicColorsOptions.Builder()
                .setThemeOverlay(R.style.ThemeOverlay_Strata_DynamicColors)
                .build(),
        )
        // Created at process start, so the channel exists before any transfer posts a
        // notification.
        TransferNotifications.ensureChannel(this)
        // Registered before any activity starts, so the first one opened is also seen.
        registerActivityLifecycleCallbacks(KeepSpaceFreeOnOpen())
    }
}
