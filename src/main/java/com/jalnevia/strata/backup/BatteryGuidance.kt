package com.jalnevia.strata.backup

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.sets.DeviceFacts

/** Battery optimisation: whether background backups may run, and the way to the setting. */
object BatteryGuidance {
    fun isUnrestricted(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)

    /** One UI names the setting differently, so its phones get their own wording. */
    fun explanation(context: Context): CharSequence = context.getString(
        if (DeviceFacts.oneUiVersion() != null) R.string.backup_battery_body_oneui else R.string.backup_battery_body,
    )

    /** Opens the system list of battery optimisation; false when it cannot be opened. */
    fun open(context: Context): Boolean = try {
        context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
