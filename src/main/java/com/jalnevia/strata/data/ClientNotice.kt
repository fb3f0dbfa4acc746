package com.jalnevia.strata.data

import com.jalnevia.strata.backup.SnapshotIds

/**
 * A notice for the client with a severity and an optional end of its window.
 */
data class ClientNotice(
    val id: String,
    val severity: String, // SEVERITY_*
    val text: String,
    val until: String?, // ISO end-of-window; null/blank = open-ended
) {
    /**
     * Case-sensitive exact match, so any other spelling is not critical.
     */
    val isCritical get() = severity == SEVERITY_CRITICAL

    /** Active during the window. [nowMs] is wall-clock; [until] null/blank = open-ended. */
    fun activeAt(nowMs: Long): Boolean {
        val end = SnapshotIds.parseIso(until)
        // An until that is not blank but fails to parse makes the notice inactive; only null or
        // blank means open-ended.
        return if (end != null) nowMs < end else until.isNullOrBlank()
    }

    companion object {
        const val SEVERITY_CRITICAL = "critical"
        const val SEVERITY_WARNING = "warning"
        const val SEVERITY_INFO = "info"
    }
}
