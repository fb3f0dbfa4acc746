/*
 * Drives the Seedvault panel's view model against the stub server through one round: it loads the
 * status, creates an app password and revokes it. After each call, next pumps the main looper
 * until the model's state holds a new settled value, and the test casts that value to Ready and
 * checks it.
 */
package com.jalnevia.strata.seedvault

import android.os.Looper
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.data.appAgainst
import com.jalnevia.strata.data.signIn
import com.jalnevia.strata.testing.StubServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SeedvaultPanelTest {

    /**
     * Polls for up to 20 s, advancing the main looper 50 ms a pass. A state counts only if it is
     * non-null, not Loading and not the very object given as after; identity is compared, so a
     * freshly emitted state that is equal to the old one still counts.
     */
    private fun NbSeedvaultViewModel.next(after: SeedvaultState?): SeedvaultState {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val now = state.value
            if (now != null && now !== after && now !is SeedvaultState.Loading) return now
            Thread.sleep(20)
        }
        error("no new state after $after")
    }

    /** The panel reads the status, creates an app password shown once, and revokes it. */
    @Test
    fun createsAndRevokesAnAppPassword() = StubServer("alice:$PASSWORD").use { server ->
        appAgainst(server).signIn()
        val model = NbSeedvaultViewModel(RuntimeEnvironment.getApplication())
        model.load()
        // A freshly signed-in account shows its user name, no app passwords and a last backup of
        // Never.
        val loaded = model.next(null) as SeedvaultState.Ready
        assertEquals("alice", loaded.status.username)
        assertTrue(loaded.status.appPasswords.isEmpty())
        assertEquals(LastBackup.Never, loaded.lastBackup)

        model.create()
        // The created credentials carry the status URL and a password of at least 16 characters,
        // and the new password's id is the only one listed.
        val created = model.next(loaded) as SeedvaultState.Ready
        val credentials = created.credentials!!
        assertEquals(loaded.status.url, credentials.url)
        assertTrue(credentials.password.length >= 16)
        assertEquals(listOf(credentials.passwordId), created.status.appPasswords.map { it.id })

        model.revoke(credentials.passwordId)
        // After revoking, the list is empty and the credentials shown once are gone.
        val revoked = model.next(created) as SeedvaultState.Ready
        assertTrue(revoked.status.appPasswords.isEmpty())
        assertEquals(null, revoked.credentials)
    }
}
