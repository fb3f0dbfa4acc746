/*
 * Creates, fetches and revokes a public share link, and sets up the secure vault, against
 * StubServer. fetch uses a plain OkHttp client with no session, so a link's URL is reached as
 * anyone would reach it. The vault test reads the server's saved state.json to see exactly what
 * the app sent.
 */
package com.jalnevia.strata.data

import com.google.gson.JsonParser
import com.jalnevia.strata.testing.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Public share links and the secure vault, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SharingTest {
    private fun fetch(url: String): Pair<Int, String> =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body!!.string() }

    @Test
    fun linkServesTheFileUntilRevoked() = StubServer("alice:$PASSWORD").use { server ->
        val app = appAgainst(server).apply { signIn() }
        runBlocking {
            app.uploadDocument(phoneFile("a.txt", "shared text"), null)
            val created = app.createLink(ShareLinkRequest("a.txt", 86_400))
            // publicUrl turns the returned link into a full URL; both must be non-null.
            val url = app.publicUrl(created.link!!)!!
            assertEquals(200 to "shared text", fetch(url))
            assertEquals(listOf("active"), app.listLinks().map { it.state })
            app.revokeLink(created.id!!)
            assertEquals(listOf("revoked"), app.listLinks().map { it.state })
            // A revoked link answers 410.
            assertEquals(410, fetch(url).first)
        }
    }

    @Test
    fun vaultSetUpSendsItsKeyDerivationAndIsKept() = StubServer("alice:$PASSWORD").use { server ->
        val app = appAgainst(server).apply { signIn() }
        val vault = runBlocking { app.bootstrapVault(PASSWORD) }
        assertEquals(vault["vault_id"], app.currentVault()!!.vaultId)
        // state.json in the server's data directory records the bundle the app sent.
        val state = JsonParser.parseString(File(server.dataDir, "state.json").readText()).asJsonObject
        val sent = state.getAsJsonObject("users").getAsJsonObject("alice").getAsJsonArray("vaults")[0]
            .asJsonObject.getAsJsonObject("bootstrap_bundle")
        assertEquals(app.currentVault()!!.salt, sent.get("salt").asString)
        // The bootstrap bundle holds exactly salt, kdf and manifest_format, and its salt matches
        // the vault kept on the phone.
        assertEquals(setOf("salt", "kdf", "manifest_format"), sent.keySet())
        assertEquals("strata-secure-v1", sent.get("manifest_format").asString)
    }
}
