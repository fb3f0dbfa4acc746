/*
 * Renders the backup home-screen widget. One private builder, views, reads backup history, the
 * running status, the overdue setting, quota and configured destinations, and returns a
 * RemoteViews. onUpdate and updateAll push that result to the placed widgets. The widget's own
 * "Back up now" broadcast comes back through onReceive, which starts a run and then redraws every
 * widget.
 */
package com.jalnevia.strata.backup

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import com.jalnevia.strata.R
import com.jalnevia.strata.platform.AppEntry
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.util.Format

/**
 * The home-screen backup monitor: status, live progress, the last run's
 * result, and the quota bar. Tapping opens Backup; "Back up now" runs a
 * backup from the widget.
 */
class BackupWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // views is rebuilt for each id here, while updateAll builds it once and reuses it; the
        // content never depends on the id.
        for (id in ids) manager.updateAppWidget(id, views(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The super call keeps AppWidgetProvider's normal dispatch, such as onUpdate, for system
        // broadcasts; only the custom action is handled below.
        super.onReceive(context, intent)
        if (intent.action == ACTION_WIDGET_BACKUP) {
            BackupLauncher.runNow(context)
            // Redraws right after launching, so every widget shows whatever status
            // BackupStatusSurfaces reports at that moment.
            updateAll(context)
        }
    }

    companion object {

        /**
         * Must match the action on the broadcast PendingIntent built in views, which targets this
         * class explicitly.
         */
        private const val ACTION_WIDGET_BACKUP = "com.jalnevia.strata.action.WIDGET_BACKUP"

        /** Refresh every placed widget. */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(
                ComponentName(context, BackupWidgetProvider::class.java),
            )
            // With no widgets placed, returns before history, config or quota are read.
            if (ids.isEmpty()) return
            val views = views(context)
            for (id in ids) manager.updateAppWidget(id, views)
        }

        private fun views(context: Context): RemoteViews {
            val history = BackupHistory(context)
            val last = history.last()
            // Finish time of the most recent successful run, if any.
            val lastSuccessAt = history.all().firstOrNull { it.isSuccess }?.finishedAt
            // Closed as soon as both lookups are done; nothing below uses history.
            history.close()

            val views = RemoteViews(
                context.packageName,
                R.layout.widget_backup,
            )

            val running = BackupStatusSurfaces.running(context)
            // While a run is active the status shows its percent; otherwise it shows the summary
            // of the last run, which may be null when there is no history.
            views.setTextViewText(
                R.id.widgetStatus,
                running?.let { context.getString(R.string.backup_tile_running, it.percent) }
                    ?: BackupStatusSurfaces.summary(context, last),
            )
            views.setViewVisibility(
                R.id.widgetProgress,
                if (running != null) View.VISIBLE else View.GONE,
            )
            if (running != null) {
                // The maximum is 100, so percent maps directly onto the bar; false makes it
                // determinate.
                views.setProgressBar(R.id.widgetProgress, 100, running.percent, false)
            }

            // Stale-backup warning: only meaningful when nothing
            // is running and there is history to measure from.
            val overdue = ClientConfigStore.current(context).defaults.overdueDays
            // Measured from the last successful finish, or from the start of the last run if none
            // succeeded. A null result hides the warning view.
            val stale = if (running == null && last != null) {
                SurfaceRules.overdueDays(
                    lastSuccessAt ?: last.startedAt,
                    System.currentTimeMillis(),
                    overdue,
                )
            } else {
                null
            }
            views.setViewVisibility(
                R.id.widgetOverdue,
                if (stale != null) View.VISIBLE else View.GONE,
            )
            if (stale != null) {
                views.setTextViewText(
                    R.id.widgetOverdue,
                    context.getString(R.string.backup_widget_overdue, stale),
                )
            }

            // When history is empty, the hint text replaces the file count and size.
            views.setTextViewText(
                R.id.widgetDetail,
                last?.let {
                    context.getString(
                        R.string.backup_result_summary,
                        it.files,
                        Format.size(it.uploadedBytes),
                    )
                } ?: context.getString(R.string.backup_widget_hint),
            )

            val quota = BackupStatusSurfaces.quota(context)
            views.setTextViewText(
                R.id.widgetStorage,
                if (quota != null && quota.second > 0) {
                    context.getString(
                        R.string.account_usage,
                        Format.size(quota.first.toLong()),
                        Format.size(quota.second.toLong()),
                    )
                } else {
                    context.getString(R.string.backup_widget_storage_unknown)
                },
            )

            // Request codes 1 and 2 keep this activity intent and the broadcast below as separate
            // PendingIntents. FLAG_UPDATE_CURRENT reuses and updates an existing one.
            val openApp = PendingIntent.getActivity(
                context, 1,
                Intent().setClassName(context, AppEntry.ACTIVITY)
                    .setAction("com.jalnevia.strata.action.OPEN_BACKUP"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            views.setOnClickPendingIntent(R.id.widgetRoot, openApp)

            // "Back up now" only makes sense with destinations
            // configured; otherwise it opens the app.
            val backUp: PendingIntent = if (BackupConfigStore(context).destinations().isNotEmpty()) {
                PendingIntent.getBroadcast(
                    context, 2,
                    Intent(context, BackupWidgetProvider::class.java)
                        .setAction(ACTION_WIDGET_BACKUP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            } else {
                openApp
            }
            views.setOnClickPendingIntent(R.id.widgetBackupNow, backUp)

            return views
        }
    }
}
