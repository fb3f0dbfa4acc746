/*
 * Frees phone storage by deleting media already backed up to the Strata destination, then tells
 * the user by notification. plan reads the space settings and current storage and returns either a
 * refusal Outcome or the list of candidates to delete. run takes that list, sends a system delete
 * request that needs no dialog, polls until the files vanish, and passes the plan to the tool's
 * confirmed step. Files that remain lead to an ask notification that opens FreeUpActivity. The
 * companion owns the notification channel and the two fixed notification ids.
 */
package com.jalnevia.strata.backup

import android.app.ActivityOptions
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager

import com.jalnevia.strata.R
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.ui.backup.FreeUpActivity
import com.jalnevia.strata.util.Format

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Frees phone space by deleting media that is already backed up to Strata. */
class KeepSpaceFree(private val context: Context) {

    /**
     * Result of plan or run. The four object cases mean nothing was deleted; Freed and Asked come
     * only from run.
     */
    sealed class Outcome {
        object Off : Outcome()
        object Enough : Outcome()
        object NothingSafe : Outcome()
        object Restoring : Outcome()

        /** Every planned file is gone. */
        data class Freed(val count: Int, val bytes: Long) : Outcome()

        /** Some files are left; the user was asked by notification. */
        data class Asked(val count: Int, val bytes: Long) : Outcome()
    }

    /** What would be freed, without deleting anything. A null outcome means
     *  the list is ready to be freed. */
    suspend fun plan(
        storage: PhoneStorage = PhoneStorage.read(),
    ): Pair<List<FreeCandidate>, Outcome?> = withContext(Dispatchers.IO) {
        // Settings are loaded on every call, so a change takes effect at the next plan or run.
        val settings = SpaceSettingsStore(context).load()
        val needed = SpacePolicy.bytesToFree(storage.totalBytes, storage.freeBytes, settings)
        // The order of the branches matters: a disabled setting reports Off even when space is
        // short, and Restoring is reported only when space is actually needed.
        when {
            !settings.keepFree -> emptyList<FreeCandidate>() to Outcome.Off
            needed <= 0 -> emptyList<FreeCandidate>() to Outcome.Enough
            // restoring blocks on a WorkManager query; this is acceptable here because the block
            // runs on the IO dispatcher.
            restoring() -> emptyList<FreeCandidate>() to Outcome.Restoring
            else -> {
                // A missing Strata destination or signed-out session is reported as Off, the same
                // as the setting being off.
                val tool = tool() ?: return@withContext emptyList<FreeCandidate>() to Outcome.Off
                // pick chooses from the tool's candidates against the needed byte count, measuring
                // each candidate by its space field.
                val list = SpacePolicy.pick(tool.candidates(settings), needed) { it.space }
                if (list.isEmpty()) emptyList<FreeCandidate>() to Outcome.NothingSafe
                else list to null
            }
        }
    }

    suspend fun run(): Outcome {
        // plan runs with a fresh PhoneStorage read, so each run works from the free space at that
        // moment.
        val (plan, refusal) = plan()
        if (refusal != null) return refusal
        // The tool is built again here because plan does not return it; if the session ended in
        // between, run returns Off.
        val tool = tool() ?: return Outcome.Off
        // The Boolean result is ignored because files that remain are found by the exists check
        // below.
        deleteWithoutDialog(tool, plan)
        // confirmed must return DeleteStep.Done for the "auto" call, or this cast throws
        // ClassCastException.
        val result = tool.confirmed(plan, "auto") as DeleteStep.Done
        // Posted only when something was freed; it also cancels any earlier ask notification.
        if (result.freed > 0) notifyFreed(context, result.bytes)
        val left = plan.filter { tool.exists(it.media.uri) }
        if (left.isEmpty()) {
            return Outcome.Freed(result.freed, result.bytes)
        }
        // Sums media.size rather than the candidate space. For example, two leftover files of 3 MB
        // and 2 MB give Asked(2, 5 MB) and a 5 MB ask title.
        val leftBytes = left.sumOf { it.media.size }
        notifyAsk(context, leftBytes)
        return Outcome.Asked(left.size, leftBytes)
    }

    /** True while any restore work is unfinished; false if WorkManager can't tell. */
    private fun restoring(): Boolean = runCatching {
        // get() waits for the query to finish, and any failure is turned into false by
        // runCatching.
        WorkManager.getInstance(context).getWorkInfosByTag("strata-restore").get()
            .any { !it.state.isFinished }
    }.getOrDefault(false)

    /**
     * Returns null when there is no Strata destination or no current session. The first Strata
     * destination in the list is used.
     */
    fun tool(): FreeUpSpace? {
        val store = BackupConfigStore(context)
        val config = store.destinations().firstOrNull { it.isStrata } ?: return null
        val repo = StrataRepository(context)
        if (repo.currentSession() == null) return null
        return FreeUpSpace(context, StrataDestination(repo.blocksApi()), config.id, store.deviceId())
    }

    /**
     * Sends the system delete request and waits up to 15 seconds for the
     * files to disappear. False when the request can't be sent or files remain.
     */
    private suspend fun deleteWithoutDialog(tool: FreeUpSpace, items: List<FreeCandidate>): Boolean {
        // Before API 30, or when canManageMedia is false, nothing is deleted and every file is
        // left for the ask notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            !FreeUpSpace.canManageMedia(context)
        ) return false
        val request = MediaStore.createDeleteRequest(
            context.contentResolver,
            items.map { it.media.uri },
        )
        // From API 34, the sender must opt in before the delete request's PendingIntent can start
        // an activity from the background.
        val options = if (Build.VERSION.SDK_INT >= 34) {
            ActivityOptions.makeBasic()
                .setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                ).toBundle()
        } else null
        try {
            request.send(context, 0, null, null, null, null, options)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return false
        }
        // Sending returns before the answer, so poll until the files are gone.
        repeat(30) {
            // 30 checks 500 ms apart give the 15-second limit.
            if (items.none { tool.exists(it.media.uri) }) return true
            delay(500)
        }
        // One last check after the final delay.
        return items.none { tool.exists(it.media.uri) }
    }

    companion object {
        const val CHANNEL_SPACE = "strata_phone_space"

        /**
         * Channels exist only from API 26 (O). Creating a channel with the same id again does not
         * create a duplicate.
         */
        fun ensureChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_SPACE,
                    context.getString(R.string.space_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }

        /** Re-posting replaces the earlier notification. */
        fun notifyAsk(context: Context, bytes: Long) {
            ensureChannel(context)
            val open = Intent(context, FreeUpActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The fixed request code combined with FLAG_UPDATE_CURRENT reuses a single
            // PendingIntent for every ask.
            val pending = PendingIntent.getActivity(
                context, ID_ASK, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val size = Format.size(bytes)
            // The same PendingIntent serves both the tap and the action button.
            val notification = NotificationCompat.Builder(context, CHANNEL_SPACE)
                .setSmallIcon(R.drawable.ic_storage)
                .setContentTitle(context.getString(R.string.space_ask_title, size))
                .setContentText(context.getString(R.string.space_ask_body))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .addAction(
                    R.drawable.ic_storage,
                    context.getString(R.string.space_ask_action), pending,
                )
                .build()
            // Failures when posting, such as a missing notification permission, are ignored so
            // that run still returns its Outcome.
            try {
                NotificationManagerCompat.from(context).notify(ID_ASK, notification)
            } catch (_: Throwable) {}
        }

        fun cancelAsk(context: Context) {
            try {
                NotificationManagerCompat.from(context).cancel(ID_ASK)
            } catch (_: Throwable) {}
        }

        /** Tells how much was freed and removes the ask notification. */
        fun notifyFreed(context: Context, bytes: Long) {
            ensureChannel(context)
            cancelAsk(context)
            // Tapping opens the app's gallery launcher.
            val open = Intent(Intent.ACTION_MAIN)
                .setComponent(
                    ComponentName(
                        context.packageName, context.packageName + ".GalleryLauncher",
                    ),
                )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pending = PendingIntent.getActivity(
                context, ID_FREED, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_SPACE)
                .setSmallIcon(R.drawable.ic_storage)
                .setContentTitle(
                    context.getString(R.string.space_freed_title, Format.size(bytes)),
                )
                .setContentText(context.getString(R.string.space_freed_body))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            try {
                NotificationManagerCompat.from(context).notify(ID_FREED, notification)
            } catch (_: Throwable) {}
        }

        /**
         * The two ids differ, so the freed and ask notifications can be shown together until
         * notifyFreed cancels the ask.
         */
        private const val ID_ASK = 4600
        private const val ID_FREED = 4601
    }
}
