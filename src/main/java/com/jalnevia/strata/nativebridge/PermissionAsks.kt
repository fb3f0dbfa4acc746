package com.jalnevia.strata.nativebridge

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers which permissions have been asked for.
 *
 * `shouldShowRequestPermissionRationale` returns false both before the first
 * ask and after a permanent refusal, so this class records every ask to tell
 * those two cases apart.
 */
class PermissionAsks(context: Context) {
    /**
     * The application context keeps no Activity alive. Each permission gets its own
     * "nb_asked:"-prefixed flag.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("strata_ui", Context.MODE_PRIVATE)

    fun askedBefore(permission: String): Boolean = prefs.getBoolean(KEY_PREFIX + permission, false)

    fun markAsked(permission: String) {
        // `apply` writes to disk in the background, but the in-memory value changes at once, so
        // askedBefore sees it straight away.
        prefs.edit().putBoolean(KEY_PREFIX + permission, true).apply()
    }

    /**
     * Record the ask and say whether it had been made before.
     *
     * The previous state is read before the ask is recorded, so the next
     * caller reads `true`.
     */
    fun beforeRequest(permission: String): Boolean {
        // This must be read before markAsked; in the other order the result would always be true.
        val reAsk = askedBefore(permission)
        markAsked(permission)
        return reAsk
    }

    private companion object {
        const val KEY_PREFIX = "nb_asked:"
    }
}
