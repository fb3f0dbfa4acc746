package com.jalnevia.strata.ui.events

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.jalnevia.strata.data.AccountEvent
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.FinishedBackup
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Long-polls the account events endpoint while the bound owner is STARTED and hands each batch
 * to the [Listener].
 *
 * When the server features give no [PollSchedule] it never polls. A missing session, an
 * unreachable server at startup, an expired session or an unauthorized API answer stops the
 * loop; other API errors, I/O errors and unexpected runtime failures back off and keep polling.
 * A stopped loop restarts on [kick] or when the owner is started again.
 */
class AccountEventsMonitor(
    context: Context,
    private val listener: Listener,
) {
    /** Receives what the polling loop delivers. All calls arrive on the main thread. */
    interface Listener {
        /** New account events since the previous batch (or the initial page, when [initial]). */
        fun onAccountEvents(events: List<AccountEvent>, initial: Boolean)

        /** The drive cursor moved relative to a cursor the monitor already held. */
        fun onDriveChanged()

        /** Whether polls should carry a PIM token. Default false. */
        fun wantsPim(): Boolean = false

        /** A poll answer reported a PIM change. Default no-op. */
        fun onPimChanged() {}

        /** A poll answer reported finished backups. Default no-op. */
        fun onBackupsFinished(backups: List<FinishedBackup>) {}
    }

    /**
     * Only the application context is kept, not the passed context.
     */
    private val app = context.applicationContext

    /** Restart signal for a stopped loop. Conflated: a kick sent while the loop is still running
     *  is kept and restarts it once it stops. */
    internal val kicks = Channel<Unit>(Channel.CONFLATED)

    /** Binds the monitor to [owner]'s STARTED window: polling runs while started and is cancelled
     *  when the owner drops below it. After the loop stops, each [kick] starts it again. */
    fun bind(owner: LifecycleOwner) {
        owner.lifecycleScope.launch {
            // A stop cancels the running loop; the next start runs it again without waiting for a
            // kick.
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                loop()
                // A returned loop parks here until kicked. A kick left over from an earlier run
                // restarts it at once.
                while (true) {
                    kicks.receive()
                    loop()
                }
            }
        }
    }

    /** Asks for the polling loop to be restarted once it has stopped. */
    fun kick() { kicks.trySend(Unit) }

    internal suspend fun loop() {
        // Created per run, so each restart re-reads the session and server features.
        val repository = StrataRepository(app)
        // No signed-in session → nothing to poll.
        if (repository.currentSession() == null) return

        val features = try {
            repository.serverFeatures()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            return // server features unavailable: stay stopped
        }
        val schedule = PollSchedule.forServer(features, ClientConfigStore.current(app)) ?: return
        val client = try {
            repository.v13()
        } catch (e: SessionExpiredException) {
            return
        }

        // Cursors and token live per run, so every restart re-seeds from the initial events page.
        var eventCursor: String? = null
        var driveCursor: Long? = null
        var pimToken: String? = null // PIM token carried from one poll to the next
        var initial = true

        while (true) {
            try {
                if (initial) {
                    // First pass: fetch the initial events page to seed the event cursor.
                    val seed = withContext(Dispatchers.IO) { client.events(true) } ?: return
                    eventCursor = seed.eventCursor
                    listener.onAccountEvents(seed.events, true)
                    // Cleared only after a successful seed, so a failed seed is retried on the
                    // next pass.
                    initial = false
                }

                val pollStartedAt = System.currentTimeMillis()
                val sentPim = PimPoll.tokenToSend(listener.wantsPim(), pimToken)
                // Network calls run on IO while listener calls stay on the main thread.
                val poll = withContext(Dispatchers.IO) {
                    client.poll(driveCursor, eventCursor, schedule.waitSeconds(), sentPim)
                } ?: return
                // The next PIM token and change flag are derived from the token just sent.
                val (nextToken, pimChanged) = PimPoll.next(sentPim, poll)
                pimToken = nextToken
                if (pimChanged) listener.onPimChanged()
                // A poll without a cursor keeps the previous one.
                poll.eventCursor?.let { eventCursor = it }
                if (poll.events.isNotEmpty()) listener.onAccountEvents(poll.events, false)
                // A drive change is only reported against a cursor that was already held.
                val watch = driveCursor
                poll.driveCursor?.let { driveCursor = it }
                if (watch != null && poll.driveChanged) listener.onDriveChanged()
                if (poll.backups.isNotEmpty()) listener.onBackupsFinished(poll.backups)
                // The elapsed poll time is passed so the schedule can account for time already
                // spent waiting.
                delay(schedule.afterSuccess(System.currentTimeMillis() - pollStartedAt))
            } catch (cancelled: CancellationException) {
                // Must come before the RuntimeException catch: coroutine cancellation is a
                // RuntimeException and would otherwise be swallowed, keeping the loop alive after
                // the owner stops.
                throw cancelled
            } catch (e: SessionExpiredException) {
                return // expired session stops the loop
            } catch (e: StrataApiException) {
                if (e.isUnauthorized) return // the session died mid-poll: stop the same way
                delay(schedule.afterFailure()) // other API errors: back off and keep polling
            } catch (e: IOException) {
                delay(schedule.afterFailure())
            } catch (e: RuntimeException) {
                // Unexpected failure: back off and keep polling.
                delay(schedule.afterFailure())
            }
        }
    }
}
