package com.jalnevia.strata.backup

import com.jalnevia.strata.data.StrataApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Network-interruption handling policy: retry a step on transient failures
 * with capped backoff, or surface the exhausted case as a typed
 * [BackupInterruptedException].
 */
internal object Interruptions {

    /** Decide whether a failure is worth retrying. */
    fun isTransient(error: Throwable): Boolean = when (error) {
        is BackupInterruptedException -> true
        is StrataApiException -> error.httpStatus in TRANSIENT_HTTP
        // Corruption and protocol errors are not retried.
        is StrataProtocolException, is RepoCorruptException -> false
        // Plain transport errors.
        is IOException -> true
        else -> false
    }

    /**
     * Run [call] against the attempt budget with capped backoff
     * (2 s → 4 s → 8 s → 15 s → 30 s...). Cancellation is propagated untouched
     * — a cancelled run is not retried. Exhausted transient failures
     * become [BackupInterruptedException]; permanent failures propagate as-is.
     */
    suspend fun <T> retrying(
        backoffMs: List<Long> = BACKOFF_MS,
        sleep: suspend (Long) -> Unit = { delay(it) },
        onRetry: (Throwable) -> Unit = {},
        call: suspend () -> T,
    ): T {
        // Counts retries, not calls. The default seven-entry schedule allows eight calls in all,
        // and an empty schedule turns the first transient failure straight into
        // BackupInterruptedException.
        var attempt = 0
        while (true) {
            try {
                return call()
            } catch (e: CancellationException) {
                throw e
            } catch (e: BackupInterruptedException) {
                // Rethrown before the general catch, which would treat it as transient, so an
                // exhausted inner retry is neither wrapped nor retried again.
                throw e
            } catch (e: Exception) {
                if (!isTransient(e)) throw e
                if (attempt >= backoffMs.size) throw BackupInterruptedException(e)
                onRetry(e)
                // The wait follows the failure count: the third failure waits backoffMs[2], 8 s by
                // default.
                sleep(backoffMs[attempt])
                attempt++
            }
        }
    }

    /** HTTP statuses treated as transient: timeout, rate limit, upstream errors. */
    val TRANSIENT_HTTP = setOf(408, 429, 500, 502, 503, 504)

    /** Seven retries, 2 s rising to a 30 s ceiling. */
    val BACKOFF_MS = listOf(2_000L, 4_000L, 8_000L, 15_000L, 30_000L, 30_000L, 30_000L)
}
