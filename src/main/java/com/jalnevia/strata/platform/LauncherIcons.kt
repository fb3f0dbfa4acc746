package com.jalnevia.strata.platform

/**
 * Which of Strata's home-screen icons are shown. Pure policy over a tiny
 * [Switch] port so it is unit-testable.
 */
class LauncherIcons(private val switch: Switch) {

    /** Minimal port over platform component enablement. */
    interface Switch {
        fun isEnabled(component: String): Boolean
        fun setEnabled(component: String, enabled: Boolean)
    }

    /**
     * Read from the Switch each time, so it reflects changes made outside this class.
     */
    fun shown(icon: LauncherIcon): Boolean = switch.isEnabled(icon.component)

    fun shownIcons(): Set<LauncherIcon> = LauncherIcon.values().filterTo(mutableSetOf()) { shown(it) }

    /**
     * Sets whether [icon] is shown only when that actually changes it. Returns
     * the resulting set of shown icons.
     */
    fun set(icon: LauncherIcon, shown: Boolean): Set<LauncherIcon> {
        // An unchanged state makes no setEnabled call, so repeating a request is harmless.
        if (shown(icon) != shown) switch.setEnabled(icon.component, shown)
        // Reports the state read back from the Switch, not the requested one.
        return shownIcons()
    }

    /** True when nothing is shown. */
    fun noneShown(): Boolean = shownIcons().isEmpty()
}
