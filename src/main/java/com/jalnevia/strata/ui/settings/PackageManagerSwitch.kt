/*
 * Turns components of this app's own package on or off through the platform package manager.
 * isEnabled counts a component as on unless its state is one of the two disabled values.
 * setEnabled writes DEFAULT for on and DISABLED for off without killing the process.
 */
package com.jalnevia.strata.ui.settings

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.jalnevia.strata.platform.LauncherIcons

/** Backs [LauncherIcons] with [PackageManager.setComponentEnabledSetting]. */
class PackageManagerSwitch(private val context: Context) : LauncherIcons.Switch {

    private val pm get() = context.packageManager

    /**
     * Takes a class name and resolves it against this app's own package, so only its own
     * components can be addressed.
     */
    private fun component(name: String) = ComponentName(context.packageName, name)

    override fun isEnabled(component: String): Boolean =
        pm.getComponentEnabledSetting(component(component)).let {
            // DEFAULT and ENABLED both count as on here, whatever the manifest declares.
            it != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                it != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
        }

    /**
     * Enabling writes DEFAULT rather than ENABLED, so the component goes back to its manifest
     * value.
     */
    override fun setEnabled(component: String, enabled: Boolean) {
        pm.setComponentEnabledSetting(
            component(component),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            // Don't kill the process — we're still running.
            PackageManager.DONT_KILL_APP,
        )
    }
}
