/*
 * Signs in against StubServer and checks four things: the session outlives a restart, MFA is asked
 * for and then accepted, a wrong password is refused with the server's own message, and an expired
 * access token is renewed mid-call. A restart is a second StrataRepository built on the same
 * application, which must load the saved session.
 */
package com.jalnevia.strata.data

import com.jalnevia.strata.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sign-in and keeping the session alive, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun passwordSignInIsKeptForTheNextStart() = StubServer("alice:$PASSWORD").use { server ->
        val bundle = appAgainst(server).signIn()
        assertEquals(server.baseUrl, bundle.baseUrl)
        assertEquals("alice", bundle.username)
        // A new repository reads the session saved by the sign-in.
        val restarted = StrataRepository(RuntimeEnvironment.getApplication())
        assertEquals(bundle, restarted.currentSession())
        assertEquals("alice", runBlocking { restarted.me() }.username)
    }

    /**
     * 246810 appears in the stub's user spec and is the code the second sign-in sends.
     */
    @Test
    fun mfaIsAskedForThenAccepted() = StubServer("alice:$PASSWORD:246810").use { server ->
        val app = appAgainst(server)
        val asked = thrownBy<StrataApiException> { app.signIn() }
        assertTrue(asked.mfaRequired)
        assertEquals("alice", app.signIn(mfa = "246810").username)
    }

    @Test
    fun wrongPasswordIsReportedWithTheServersMessage() = StubServer("alice:$PASSWORD").use { server ->
        val app = appAgainst(server)
        val refused = thrownBy<StrataApiException> { app.signIn(password = "wrong") }
        // A refused password still comes back with HTTP 200; the failure is in the body.
        assertEquals(200, refused.httpStatus)
        assertFalse(refused.mfaRequired)
        assertEquals("Wrong username or password", refused.message)
        // No session is kept after a refused sign-in.
        assertEquals(null, app.currentSession())
    }

    /**
     * --token-ttl 1 and a 1,500 ms sleep let the first access token expire before listFiles. The
     * call still succeeds with an empty list after renewal, and the new token is saved for the
     * next start.
     */
    @Test
    fun expiredAccessTokenIsRefreshedAndTheRequestRetried() =
        StubServer("alice:$PASSWORD", options = listOf("--token-ttl", "1")).use { server ->
            val app = appAgainst(server)
            val first = app.signIn().accessToken
            Thread.sleep(1500)
            assertEquals(emptyList<FileItem>(), runBlocking { app.listFiles(DriveLocation()) })
            val renewed = app.currentSession()!!
            assertNotEquals(first, renewed.accessToken)
            assertEquals(renewed, StrataRepository(RuntimeEnvironment.getApplication()).currentSession())
        }
}
