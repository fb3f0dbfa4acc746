/*
 * Keeps two booleans in a private SharedPreferences file; a caller checks a flag, offers the
 * prompt, then calls the matching mark method, which sets it true for good.
 */
package com.jalnevia.strata.ui.backup

import android.content.Context

/** One-shot flags recording which first-run prompts have already been offered. */
object FirstRunPrefs {
    private const val PREFS = "strata_ui"
    private const val KEY_SETUP_OFFERED = "offered_backup_setup"
    private const val KEY_RESTORE_OFFERED = "offered_restore"

    /**
     * The application context is used, so any Context a caller passes reaches the same file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun setupOffered(context: Context): Boolean = prefs(context).getBoolean(KEY_SETUP_OFFERED, false)
    /**
     * apply() saves in the background, but later reads in this process already see true.
     */
    fun markSetupOffered(context: Context) = prefs(context).edit().putBoolean(KEY_SETUP_OFFERED, true).apply()

    fun restoreOffered(context: Context): Boolean = prefs(context).getBoolean(KEY_RESTORE_OFFERED, false)
    fun markRestoreOffered(context: Context) = prefs(context).edit().putBoolean(KEY_RESTORE_OFFERED, true).apply()
}
