package com.jalnevia.strata.ui.albums

import android.content.Context
import com.jalnevia.strata.data.TimelineItem

/**
 * Lock that withholds sensitive search results; the on/off setting is kept in
 * shared preferences, the unlock time is handed in by the caller.
 */
object SensitiveLock {
    private const val PREFS = "strata_gallery"
    private const val KEY = "sensitive_lock"

    /** 5 minutes. */
    const val UNLOCK_MS = 300_000L

    /** On by default. */
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
    }

    /** Still inside the window armed at [unlockedAtMs] (null = never armed). */
    fun unlocked(unlockedAtMs: Long?, nowMs: Long): Boolean =
        unlockedAtMs != null && nowMs - unlockedAtMs in 0..UNLOCK_MS

    /**
     * (visible, hiddenCount) for one answer. Items named in
     * [SearchAnswer.sensitive] are withheld only while the lock is on and not
     * unlocked; otherwise all items come back with a hidden count of 0.
     */
    fun visible(answer: SearchAnswer, lockOn: Boolean, unlockedAtMs: Long?, nowMs: Long): Pair<List<TimelineItem>, Int> {
        if (!lockOn || unlocked(unlockedAtMs, nowMs) || answer.sensitive.isEmpty()) {
            return answer.items to 0
        }
        val kept = answer.items.filter { it.id !in answer.sensitive }
        // Only removed items count as hidden: 10 items with 3 sensitive ids among them gives 7
        // shown and 3 hidden. Sensitive ids not among the items add nothing.
        return kept to (answer.items.size - kept.size)
    }
}
