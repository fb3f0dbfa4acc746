/*
 * Runs a backup health check as a WorkManager job, daily or on demand, and turns what it finds
 * into notifications. doWork first queues KeepSpaceFreeWorker, then stops early unless backups are
 * enabled and at least one destination exists. gather collects per-destination run history,
 * sign-in, quota, battery, standby and photo-permission facts. HealthRules.evaluate compares these
 * with the state saved by the last run, and the new state is saved before any notice is posted.
 * The companion object schedules the daily check and the on-demand one under separate unique work
 * names, so neither replaces the other.
 */
package com.jalnevia.strata.backup

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jalnevia.strata.R
import com.jalnevia.strata.platform.AppEntry
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.SessionRepository
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gathers the health facts daily (and on demand), runs [HealthRules], persists the state, and posts
 * the resulting notifications. It also enqueues the keep-space-free worker and refreshes the
 * backup status surfaces.
 */
class BackupHealthWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * Returns success on every path, including the early exits, so WorkManager never retries or
     * fails the job; errors are handled inside each step instead.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Enqueued before the backup feature check, so it runs even when backups are off.
        runCatching { KeepSpaceFreeWorker.enqueue(applicationContext) }

        val app = applicationContext
        val config = ClientConfigStore.current(app)
        if (!config.features.backup) return@withContext Result.success()

        val destinations = BackupConfigStore(app).destinations()
        // With no destinations, the saved health state is neither loaded nor rewritten, and no
        // notices are posted.
        if (destinations.isEmpty()) return@withContext Result.success()

        val facts = gather(app, destinations)
        val store = HealthStateStore(File(app.filesDir, "backup/health.json"))
        val (notices, next) = HealthRules.evaluate(
            facts = facts,
            state = store.load(),
            overdueDays = config.defaults.overdueDays,
            quotaWarning = config.defaults.quotaWarning,
        )
        // The new state is saved before posting, so it is kept even if building or posting a
        // notification later throws.
        store.save(next)

        for (notice in notices) post(app, notice)
        BackupStatusSurfaces.refresh(app)
        Result.success()
    }

    /**
     * signedIn, quotaUsed and quotaLimit start from local data and are then narrowed: an
     * unauthorized API error or a "sign_in" error code on a Strata destination's latest run turns
     * signedIn false.
     */
    private suspend fun gather(app: Context, destinations: List<DestinationConfig>): HealthFacts {
        val runHistory = BackupHistory(app)
        val successStore = HealthSuccessStore(File(app.filesDir, "backup/last_success.json"))
        val runs = runHistory.all()
        // The history is read completely into runs before it is closed, so the list is used after
        // close without touching the history object.
        runHistory.close()

        var signedIn = SessionRepository(app).load() != null
        var quotaUsed: Long? = null
        var quotaLimit: Long? = null

        // The quota is fetched only when there is a session and at least one Strata destination; a
        // fresh value is also cached through saveQuota for later runs.
        if (signedIn && destinations.any { it.isStrata }) {
            try {
                val me = StrataRepository(app).me()
                val q = me.quota
                if (q != null) {
                    quotaUsed = q.used
                    quotaLimit = q.limit
                    BackupStatusSurfaces.saveQuota(app, q.used, q.limit)
                }
            } catch (cause: CancellationException) {
                // This is the same type as the coroutine cancellation exception, so rethrowing it
                // lets worker cancellation propagate instead of being swallowed by the catch-all
                // below.
                throw cause
            } catch (reauth: StrataApiException) {
                if (reauth.isUnauthorized) signedIn = false
            } catch (_: Exception) {
                // Any other failure falls back to the cached quota below without treating it as a sign-out.
            }
        }
        // The cached quota is also used when the fetch was skipped, for example when signed out or
        // with no Strata destination, so quota facts can come from an earlier run.
        if (quotaUsed == null) {
            BackupStatusSurfaces.quota(app)?.let { (used, limit) ->
                quotaUsed = used; quotaLimit = limit
            }
        }

        val destFacts = destinations.map { d ->
            val latest = runs.firstOrNull { it.destinationId == d.id }
            // Both lookups take the first matching run in the order all() returns them. A success
            // found in history is recorded in successStore, so lastSuccessAt still has a value
            // from that store when history no longer holds a successful run.
            val lastSuccessAt = runs.firstOrNull { it.destinationId == d.id && it.isSuccess }?.finishedAt
                ?.also { successStore.record(d.id, it) }
            // Error codes are only read for Strata destinations, so a "sign_in" code on any other
            // destination never changes signedIn.
            val code = if (d.isStrata) latest?.firstErrorCode else null
            if (code == "sign_in") signedIn = false
            DestinationHealthFacts(
                id = d.id,
                label = d.label,
                isStrata = d.isStrata,
                automatic = d.scheduleEnabled || BackupScheduler.wantsMedia(d),
                backsUpPhotos = d.sets.contains("photos"),
                createdAt = d.createdAt,
                lastSuccessAt = lastSuccessAt ?: successStore.get(d.id),
                last = latest,
                folderGrantLost = folderGrantLost(app, d),
                driveMissing = driveMissing(app, d),
            )
        }

        // The map holds one entry per photo permission that MediaAccess lists for this SDK level,
        // plus READ_MEDIA_VISUAL_USER_SELECTED, which is always checked.
        val sdk = Build.VERSION.SDK_INT
        val perms = MediaAccess.photoPermissions(sdk)
        val grantedByPermission = buildMap {
            perms.forEach { p -> put(p, granted(app, p)) }
            put(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, granted(app, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
        }

        // Each device check is wrapped in runCatching with a default, so a failure reports
        // unrestricted battery, no background restriction and a bucket below rare. The sdk >= 28
        // guards cover isBackgroundRestricted and appStandbyBucket, which exist only from API 28.
        // Because bucket values grow as restriction grows, >= STANDBY_BUCKET_RARE also matches the
        // restricted bucket.
        return HealthFacts(
            nowMs = System.currentTimeMillis(),
            destinations = destFacts,
            quotaUsed = quotaUsed,
            quotaLimit = quotaLimit,
            signedIn = signedIn,
            batteryUnrestricted = runCatching { BatteryGuidance.isUnrestricted(app) }.getOrDefault(true),
            backgroundRestricted = runCatching {
                (sdk >= 28) && (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted
            }.getOrDefault(false),
            standbyRare = runCatching {
                (sdk >= 28) && (app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).appStandbyBucket >= UsageStatsManager.STANDBY_BUCKET_RARE
            }.getOrDefault(false),
            photoAccess = MediaAccess.classify(sdk, grantedByPermission),
        )
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /** A SAF grant that no longer appears in the persisted list has been yanked out from under us. */
    private fun folderGrantLost(context: Context, config: DestinationConfig): Boolean {
        // Only "saf" destinations with a tree URI can lose a grant. The grant counts as lost when
        // no persisted permission has both the same URI and read access.
        val uri = config.treeUri ?: return false
        if (config.kind != "saf") return false
        val tree = Uri.parse(uri)
        return context.contentResolver.persistedUriPermissions.none { it.uri == tree && it.isReadPermission }
    }

    /** A removable drive that is configured but not currently mounted. */
    private fun driveMissing(context: Context, config: DestinationConfig): Boolean {
        // Destinations without a volume UUID are never reported missing. UUIDs are compared
        // ignoring case, and the volume must be both present and in the mounted state.
        val uuid = config.volumeUuid ?: return false
        val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        return sm.storageVolumes.none {
            it.uuid.equals(uuid, ignoreCase = true) && it.state == Environment.MEDIA_MOUNTED
        }
    }

    private fun post(context: Context, notice: HealthNotice) {
        // When notifications cannot be shown, the notice is dropped here; the state was already
        // saved in doWork.
        if (!BackupNotifications.canNotify(context)) return
        ensureChannel(context)
        // Notices without a label use the generic backup title.
        val label = notice.label ?: context.getString(R.string.backup_title)
        val (title, body) = when (notice.kind) {
            HealthNotice.Kind.OVERDUE ->
                context.getString(R.string.health_overdue_title, label) to
                    context.getString(R.string.health_overdue_body, notice.days ?: 0)
            // The fraction is turned into a whole percent by truncation: 0.87 becomes 87 and 0.999
            // becomes 99, while a null fraction shows 0.
            HealthNotice.Kind.QUOTA_WARNING, HealthNotice.Kind.QUOTA_CRITICAL ->
                context.getString(R.string.health_quota_title, ((notice.fraction ?: 0.0) * 100).toInt()) to
                    context.getString(R.string.health_quota_body)
            HealthNotice.Kind.QUOTA_FULL, HealthNotice.Kind.STORAGE_FULL ->
                context.getString(R.string.health_full_title) to context.getString(R.string.health_full_body)
            HealthNotice.Kind.SIGN_IN ->
                context.getString(R.string.health_sign_in_title) to context.getString(R.string.health_sign_in_body)
            HealthNotice.Kind.FOLDER_LOST ->
                context.getString(R.string.health_folder_title, label) to context.getString(R.string.health_folder_body)
            HealthNotice.Kind.DRIVE_MISSING ->
                context.getString(R.string.health_drive_title, label) to context.getString(R.string.health_drive_body)
            HealthNotice.Kind.BATTERY ->
                context.getString(R.string.health_battery_title) to context.getString(R.string.health_battery_body)
            HealthNotice.Kind.PARTIAL_PHOTOS ->
                context.getString(R.string.health_photos_title) to context.getString(R.string.health_photos_body)
        }

        // All health notices open the backup screen, carrying the requested [notice.fix]. The cause
        // keys the notification id so one alert sits per cause (re-posting updates it in place).
        val openSettings = Intent().setClassName(context, AppEntry.ACTIVITY)
            .setAction("com.jalnevia.strata.action.OPEN_BACKUP")
            .putExtra("com.jalnevia.strata.extra.FIX", notice.fix)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code equals the notification id, so each cause gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT replaces the fix extra when the same cause is posted again.
        // Masking with 0xFF keeps ids in 4400..4655; a hashCode of 0x1234 gives 4400 + 0x34 =
        // 4452.
        val pending = PendingIntent.getActivity(
            context, ID_BASE + (notice.cause.hashCode() and 0xFF), openSettings,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_HEALTH)
            .setSmallIcon(R.drawable.ic_backup)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Any exception from notify is discarded, so doWork goes on posting the remaining notices
        // and refreshing the surfaces.
        runCatching { NotificationManagerCompat.from(context).notify(ID_BASE + (notice.cause.hashCode() and 0xFF), notification) }
    }

    companion object {
        /**
         * Base for the per-cause notification ids and request codes worked out in post.
         */
        private const val ID_BASE = 4400

        /**
         * Public so other code can post on, or create, the same health channel.
         */
        const val CHANNEL_HEALTH = "strata_backup_health"
        fun ensureChannel(context: Context) {
            // Channels exist only from Android O. Creating a channel with an existing id does not
            // duplicate it, so this is safe to call before every post.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(
                    NotificationChannel(CHANNEL_HEALTH, context.getString(R.string.health_channel), NotificationManager.IMPORTANCE_DEFAULT)
                )
        }

        /**
         * The periodic and one-off requests use different unique names, so the on-demand check
         * never replaces or cancels the daily schedule.
         */
        private const val UNIQUE = "strata-backup-health"
        const val NOW = "strata-backup-health-now"

        /** Enqueues the daily check when enabled, cancels it otherwise. */
        fun schedule(context: Context, enabled: Boolean) {
            val wm = WorkManager.getInstance(context)
            if (!enabled) {
                wm.cancelUniqueWork(UNIQUE)
                return
            }
            // KEEP leaves an existing periodic request untouched, so calling schedule again does
            // not reset the 24-hour timing.
            val request = PeriodicWorkRequestBuilder<BackupHealthWorker>(24, TimeUnit.HOURS)
                .addTag(UNIQUE)
                .build()
            wm.enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun checkNow(context: Context) {
            // With KEEP, a check-now request that is still pending or running absorbs further
            // calls instead of queuing duplicates.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<BackupHealthWorker>().build(),
            )
        }
    }
}
