package com.jalnevia.strata.backup

import android.content.Context
import android.text.format.DateUtils
import androidx.annotation.StringRes
import com.jalnevia.strata.R

/**
 * What the glanceable surfaces (the home-screen widget, the dashboard rows) show of backups: the
 * live run, the last result and the last known quota. The run and quota are kept in plain
 * preferences, since a widget redraw has no other place to learn them from.
 */
object BackupStatusSurfaces {
    private const val PREFS = "strata_backup_status"

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Redraws every surface. */
    fun refresh(context: Context) {
        BackupWidgetProvider.updateAll(context.applicationContext)
    }

    /** Records a running destination's progress and redraws. */
    fun publishProgress(context: Context, destinationId: String, percent: Int, nowMs: Long) {
        prefs(context).edit()
            .putString("running_id", destinationId)
            .putInt("running_percent", percent)
            .putLong("running_at", nowMs)
            .apply()
        refresh(context)
    }

    fun clearProgress(context: Context) {
        prefs(context).edit().remove("running_id").remove("running_percent").remove("running_at").apply()
    }

    /** The run in progress, or null when none reported within [SurfaceRules.STALE_MS]. */
    fun running(context: Context): RunningState? {
        val p = prefs(context)
        val id = p.getString("running_id", null) ?: return null
        val state = RunningState(id, p.getInt("running_percent", 0), p.getLong("running_at", 0L))
        return SurfaceRules.running(state, System.currentTimeMillis())
    }

    /** One line for [last]: its outcome and when it finished. */
    fun summary(context: Context, last: RunRecord?): String {
        if (last == null) return context.getString(R.string.backup_never)
        val `when` = DateUtils.getRelativeTimeSpanString(last.finishedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        return "${context.getString(statusLabel(last.effectiveState))} · $`when`"
    }

    @StringRes
    fun statusLabel(status: String): Int = when (status) {
        "complete" -> R.string.backup_status_complete
        "partial" -> R.string.backup_status_partial
        RunRecord.STATE_PARTIAL_MEDIA_ACCESS -> R.string.backup_status_partial_photos
        RunRecord.STATE_STORAGE_FULL -> R.string.backup_status_storage_full
        "waiting" -> R.string.backup_status_waiting
        "interrupted" -> R.string.backup_status_interrupted
        "running" -> R.string.hs_status_running
        else -> R.string.backup_status_failed
    }

    /** The last known Strata quota as (used, limit), or null before one was seen. */
    fun quota(context: Context): Pair<Long, Long>? {
        val p = prefs(context)
        if (!p.contains("quota_used")) return null
        return p.getLong("quota_used", 0L) to p.getLong("quota_limit", 0L)
    }

    fun saveQuota(context: Context, used: Long, limit: Long) {
        prefs(context).edit().putLong("quota_used", used).putLong("quota_limit", limit).apply()
    }
}
