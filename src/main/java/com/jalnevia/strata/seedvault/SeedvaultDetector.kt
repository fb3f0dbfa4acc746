package com.jalnevia.strata.seedvault

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/**
 * Decides whether the Seedvault panel is shown, and where its settings
 * button leads.
 *
 * The detector is a pair of seams — `(package) -> Boolean` and
 * `(target) -> Boolean` — so the rules below run in a plain unit test with
 * no `PackageManager`. Detection uses only installed packages and
 * resolvable activities on this device; nothing is looked up over the
 * network.
 */
object SeedvaultDetector {

    /** Package names of Seedvault; the first installed one is reported. */
    val PACKAGES = listOf("com.stevesoltys.seedvault")

    /**
     * Settings activities that may host the backup settings, tried in order.
     *
     * Each is verified before it is used — see [detect] — so a target this
     * build does not resolve or export is skipped.
     */
    val SETTINGS_TARGETS: List<Pair<String, String>> = listOf(
        "com.android.settings" to
            "com.android.settings.backup.UserBackupSettingsActivity",
        "com.android.settings" to
            "com.android.settings.Settings\$PrivacySettingsActivity",
    )

    /** What this phone has that we can point the user at. */
    data class Presence(
        /** Non-null iff Seedvault is installed — the *switch* for the whole panel. */
        val packageName: String?,
        /** A settings page that resolved and is exported, or null. */
        val settingsTarget: Pair<String, String>?,
    ) {
        // The panel depends on the package alone. A null settingsTarget still shows it, and the
        // button then falls back to the general system settings.
        val show: Boolean get() = packageName != null
    }

    /**
     * Each list is tried in order and the first match wins. No match gives null for that field, so
     * with no package installed show is false.
     */
    fun detect(
        isInstalled: (String) -> Boolean,
        resolves: (Pair<String, String>) -> Boolean,
    ): Presence = Presence(
        packageName = PACKAGES.firstOrNull(isInstalled),
        settingsTarget = SETTINGS_TARGETS.firstOrNull(resolves),
    )

    /** Production wiring against the real [PackageManager]. */
    fun detect(pm: PackageManager): Presence = detect(
        isInstalled = { pkg ->
            runCatching {
                // getPackageInfo throws when the package is absent, and runCatching turns that
                // into false. The PackageInfoFlags overload exists only from API 33.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION") pm.getPackageInfo(pkg, 0)
                }
            }.isSuccess
        },
        resolves = { (pkg, cls) ->
            pm.resolveActivity(Intent().setComponent(ComponentName(pkg, cls)), 0)
                ?.activityInfo
                ?.exported == true
        },
    )

    /**
     * The intent that opens the detected settings page, or the general
     * system settings when none resolved.
     */
    fun settingsIntent(presence: Presence): Intent {
        // A target is set only if it resolved to an exported activity. With no target,
        // ACTION_SETTINGS is used, so the button always has a destination.
        val intent = presence.settingsTarget
            ?.let { (pkg, cls) -> Intent().setComponent(ComponentName(pkg, cls)) }
            ?: Intent(Settings.ACTION_SETTINGS)
        // Started in a new task.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
