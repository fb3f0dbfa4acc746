/*
 * Checks how StrataRepository turns server failures into exceptions: an expired session after a
 * refused renewal, a missing key that leaves the session untouched, and a 200 reply whose JSON
 * status is error. The first two run against StubServer; the third uses a bare JDK HttpServer, so
 * the reply body is fixed.
 */
package com.jalnevia.strata.data

import com.jalnevia.strata.hoststubs.HostProviders
import com.jalnevia.strata.testing.StubServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the server's error replies reach the app's callers. */
@RunWith(RobolectricTestRunner::class)
class ApiErrorMappingTest {
    /**
     * With --token-ttl 0 the renewed token is refused as well, so the call ends in a 401 marked as
     * an expired session.
     */
    @Test
    fun sessionExpiredWhenTheRenewedTokenIsRefusedToo() =
        StubServer("alice:$PASSWORD", options = listOf("--token-ttl", "0")).use { server ->
            val app = appAgainst(server).apply { signIn() }
            val error = thrownBy<StrataApiException> { app.listFiles(DriveLocation()) }
            assertTrue(error.isSessionExpired)
            assertEquals(401, error.httpStatus)
        }

    @Test
    fun keyMissingIsNotRefreshed() = StubServer("alice:$PASSWORD").use { server ->
        val app = appAgainst(server)
        val token = app.signIn().accessToken
        // After the restart the request fails with KeyMissingException.
        server.restart()
        thrownBy<KeyMissingException> { app.listFiles(DriveLocation()) }
        // The access token is unchanged, so no renewal replaced the session.
        assertEquals(token, app.currentSession()!!.accessToken)
    }

    @Test
    fun successReplyWithAnErrorStatusFails() {
        // A 200 whose status is not "success", as a server sends for a refused request.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = """{"status":"error","code":"exists","message":"Docs already exists"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val context = RuntimeEnvironment.getApplication()
            HostProviders.install(context)
            val base = "http://127.0.0.1:${server.address.port}/api"
            // The session is saved directly, so createFolder reaches the local HttpServer without
            // a login request.
            SessionRepository(context).save(SessionBundle(base, "at", "rt", "native", "alice", null))
            val error = thrownBy<StrataApiException> { StrataRepository(context).createFolder("Docs") }
            // The status stays 200 while code and message come from the JSON body.
            assertEquals(200, error.httpStatus)
            assertEquals("exists", error.code)
            assertEquals("Docs already exists", error.message)
        } finally {
            // Stopped in finally, so the server shuts down even when an assertion fails.
            server.stop(0)
        }
    }
}
