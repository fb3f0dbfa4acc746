/*
 * Persists app preferences and update-prompt state in a private SharedPreferences file. Getters
 * read the store on each access and fall back to defaults, and setters write back through apply(),
 * so nothing is cached in memory. Snoozing writes version, count and deadline in one edit and
 * leaves the timing and prompt decisions to UpdateContract.
 */
package com.jalnevia.strata.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class AppSettings(context: Context) {
    /**
     * Taken from the application context so the instance does not hold on to an Activity that was
     * passed in.
     */
    private val prefs = context.applicationContext.getSharedPreferences("strata_settings", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, null)?.takeIf { it.isNotBlank() }
            ?: "https://strata.example/api"
        set(value) {
            val normalized = normalizeServerUrl(value)
            prefs.edit().putString(KEY_SERVER_URL, normalized ?: "https://strata.example/api").apply()
        }

    var lastUsername: String
        get() = prefs.getString(KEY_LAST_USERNAME, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_LAST_USERNAME, value).apply()
        }

    var updateChecksEnabled: Boolean
        get() = prefs.getBoolean(KEY_UPDATE_CHECKS, true)
        set(value) {
            prefs.edit().putBoolean(KEY_UPDATE_CHECKS, value).apply()
        }

    // Defaults to on.
    var autoInstallUpdates: Boolean
        get() = prefs.getBoolean(KEY_AUTO_INSTALL, true)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_INSTALL, value).apply()
        }

    var failedUpdateVersionCode: Int
        get() = prefs.getInt(KEY_FAILED_UPDATE, 0)
        set(value) {
            prefs.edit().putInt(KEY_FAILED_UPDATE, value).apply()
        }

    var notifiedUpdateVersionCode: Int
        get() = prefs.getInt(KEY_NOTIFIED_UPDATE, 0)
        set(value) = prefs.edit().putInt(KEY_NOTIFIED_UPDATE, value).apply()

    /**
     * The first read creates the ID: a random UUID without dashes, cut to 16 hex characters, is
     * stored. A stored value under 16 characters is replaced the same way.
     */
    val installId: String
        get() = prefs.getString(KEY_INSTALL_ID, null)
            ?.takeIf { it.length >= 16 }
            ?: UUID.randomUUID().toString()
                .replace("-", "")
                .take(16)
                .also { prefs.edit().putString(KEY_INSTALL_ID, it).apply() }

    val snoozedVersionCode: Int
        get() = prefs.getInt(KEY_SNOOZE_VERSION, 0)

    val snoozedUntilMs: Long
        get() = prefs.getLong(KEY_SNOOZE_UNTIL, 0L)

    val snoozeCount: Int
        get() = prefs.getInt(KEY_SNOOZE_COUNT, 0)

    fun snoozeUpdate(decision: UpdateDecision, nowMs: Long = System.currentTimeMillis()) {
        // The count carries over only when the same version is snoozed again. A third snooze of
        // version 42 passes 2 to snoozeUntil and stores 3, while a new version restarts at 0.
        val previousCount = if (snoozedVersionCode == decision.versionCode) snoozeCount else 0
        prefs.edit()
            .putInt(KEY_SNOOZE_VERSION, decision.versionCode)
            .putInt(KEY_SNOOZE_COUNT, previousCount + 1)
            .putLong(
                KEY_SNOOZE_UNTIL,
                UpdateContract.snoozeUntil(nowMs, previousCount, decision.required),
            )
            .apply()
    }

    fun mayPromptForUpdate(decision: UpdateDecision, nowMs: Long = System.currentTimeMillis()): Boolean =
        UpdateContract.shouldPrompt(decision, snoozedVersionCode, snoozedUntilMs, nowMs)

    companion object {
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_LAST_USERNAME = "last_username"
        private const val KEY_UPDATE_CHECKS = "update_checks"
        private const val KEY_AUTO_INSTALL = "update_auto_install"
        private const val KEY_FAILED_UPDATE = "update_failed_version_code"
        private const val KEY_INSTALL_ID = "update_install_id"
        private const val KEY_NOTIFIED_UPDATE = "update_notified_version_code"
        private const val KEY_SNOOZE_VERSION = "update_snooze_version"
        private const val KEY_SNOOZE_UNTIL = "update_snooze_until"
        private const val KEY_SNOOZE_COUNT = "update_snooze_count"

        // Returns null for null input, for schemes other than http or https, and when
        // ShareContract.serverOrigin throws. Trailing slashes are dropped.
        fun normalizeServerUrl(value: String?): String? {
            val trimmed = value?.trim()?.trimEnd('/') ?: return null
            if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) return null
            // Only validates the URL; the trimmed value itself is returned.
            return runCatching { ShareContract.serverOrigin(trimmed) }.map { trimmed }.getOrNull()
        }
    }
}
