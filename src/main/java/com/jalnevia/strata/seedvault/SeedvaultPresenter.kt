package com.jalnevia.strata.seedvault

import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.util.Format
import java.io.IOException

/**
 * Holds the state of the Seedvault panel (→ [SeedvaultState]).
 *
 * Every call except [dismissCredentials] routes through [guarded], which
 * maps any failure to a renderable [SeedvaultState.Failed].
 *
 * A plain Kotlin class with no Android types.
 */
class SeedvaultPresenter(
    private val remote: SeedvaultRemote,
    private val deviceName: String,
) {

    /**
     * Volatile only makes the latest write visible across threads. It does not order concurrent
     * calls, and the last guarded call to finish wins.
     */
    @Volatile
    var state: SeedvaultState = SeedvaultState.Loading
        private set

    /**
     * The last created app password, held in memory only.
     *
     * `null` until the user creates a password, and again after it is
     * dismissed or revoked.
     */
    @Volatile
    private var credentials: SeedvaultCredentials? = null

    /** Read the current status and account. */
    fun load(): SeedvaultState = guarded {
        val status = remote.status()
        SeedvaultState.Ready(status, lastBackup(status), credentials)
    }

    /** Create an app password for this device and keep it for display. */
    fun createPassword(): SeedvaultState = guarded {
        val created = remote.createAppPassword(deviceName)
        // Status is re-read after the change so Ready reflects the server's state after the
        // create.
        val status = remote.status()
        // Set only after both remote calls succeed, so a failure keeps the previous credential. An
        // empty username from the create response falls back to the account username.
        credentials = SeedvaultCredentials(
            url = status.url,
            username = created.username.ifEmpty { status.username },
            password = created.password,
            passwordId = created.id,
        )
        SeedvaultState.Ready(status, lastBackup(status), credentials)
    }

    /** Revoke an app password by id. */
    fun revoke(id: String): SeedvaultState = guarded {
        // Revoke runs first. If it throws, the on-screen credential is kept and the state becomes
        // Failed.
        remote.revoke(id)
        // If this was the credential on screen, it is no longer valid.
        if (credentials?.passwordId == id) credentials = null
        val status = remote.status()
        SeedvaultState.Ready(status, lastBackup(status), credentials)
    }

    /**
     * Dismiss the one-time credentials without reloading (→ [SeedvaultState]).
     *
     * A no-op unless the screen is already [SeedvaultState.Ready] — from
     * other states there is no credential to clear.
     */
    fun dismissCredentials(): SeedvaultState {
        // Cleared even when the state is not Ready, so a later load() does not show it again.
        credentials = null
        val current = state
        if (current is SeedvaultState.Ready) state = current.copy(credentials = null)
        return state
    }

    // ------------------------------------------------------------------

    private inline fun guarded(block: () -> SeedvaultState): SeedvaultState {
        // Only these three exception types are mapped. Any other propagates and leaves state
        // unchanged.
        state = try {
            block()
        } catch (e: KeyMissingException) {
            SeedvaultState.Failed(e.message ?: "Sign in again", signInAgain = true, code = e.code)
        } catch (e: StrataApiException) {
            SeedvaultState.Failed(
                message = e.message ?: "HTTP ${e.httpStatus}",
                signInAgain = e.isUnauthorized,
                code = e.code,
            )
        } catch (e: IOException) {
            // With no message, the class name is shown, e.g. "SocketTimeoutException".
            SeedvaultState.Failed(e.message ?: e.javaClass.simpleName, signInAgain = false, code = null)
        }
        return state
    }

    companion object {
        /** The time of the last write, or [LastBackup.Never] when none parses. */
        fun lastBackup(status: SeedvaultStatus): LastBackup =
            Format.parseIso(status.lastWriteAt)?.let { LastBackup.At(it) }
                ?: LastBackup.Never
    }
}
