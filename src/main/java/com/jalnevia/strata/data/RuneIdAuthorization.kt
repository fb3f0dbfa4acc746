/*
 * Runs an OAuth authorization-code sign-in with a PKCE S256 challenge against a fixed identity
 * provider. start checks the server address, saves state, verifier, address and creation time
 * through SessionRepository, and returns the authorize URL. finish needs that saved record to be
 * under five minutes old. It validates the callback, exchanges the code for tokens and fetches
 * userinfo. It then cross-checks the identity fields and pairs the saved address with a
 * LoginRequest that holds the access token.
 */
package com.jalnevia.strata.data

import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class RuneIdAuthorization(private val sessions: SessionRepository) {
    /**
     * Redirects are off, so a 3xx from the token or userinfo endpoint is not followed and fails
     * the isSuccessful check in request.
     */
    private val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS).build()
    private fun random(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
    // URL-safe base64 without padding or line breaks.
    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    fun start(baseUrl: String): Uri {
        val clean = Uri.parse(baseUrl)
        // Accepts only https with a host and no user info, query or fragment; the unmodified
        // baseUrl string is what gets saved.
        require(clean.scheme == "https" && !clean.host.isNullOrBlank()
            && clean.userInfo == null && clean.fragment == null && clean.query == null) { "Use a secure Strata server address" }
        // 32 random bytes become 64 lowercase hex characters; masking with 255 stops negative
        // bytes from printing as sign-extended values.
        val state = random(32).joinToString("") { "%02x".format(it.toInt() and 255) }
        val verifier = base64(random(48))
        val pending = JSONObject().put("state", state).put("verifier", verifier)
            .put("baseUrl", baseUrl).put("created", System.currentTimeMillis()).toString()
        sessions.saveAuthorization(pending)
        val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Uri.parse("https://id.example/oauth/authorize").buildUpon()
            .appendQueryParameter("response_type", "code").appendQueryParameter("client_id", CLIENT)
            .appendQueryParameter("redirect_uri", CALLBACK).appendQueryParameter("state", state)
            .appendQueryParameter("scope", "identity storage").appendQueryParameter("prompt", "select_account")
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("code_challenge", base64(challenge)).build()
    }
    suspend fun finish(uri: Uri): Pair<String, LoginRequest> = withContext(Dispatchers.IO) {
        // The callback must be exactly the custom-scheme path /rune-id with no authority or
        // fragment, matching CALLBACK.
        require(uri.scheme == "com.jalnevia.strata" && uri.authority == null
            && uri.path == "/rune-id" && uri.fragment == null) { "Invalid sign-in callback" }
        // Each query parameter may appear only once, so getQueryParameter below cannot silently
        // pick one of several state or code values.
        uri.queryParameterNames.forEach { require(uri.getQueryParameters(it).size == 1) { "Ambiguous sign-in callback" } }
        val session = sessions.pendingAuthorization()?.let(::JSONObject) ?: error("Start sign-in from this device first")
        val age = System.currentTimeMillis() - session.getLong("created")
        // Allows 0 to 300000 ms, which is five minutes; a negative age from a clock set back is
        // also rejected.
        require(age in 0..300_000L) { "Sign-in expired" }
        val state = uri.getQueryParameter("state") ?: error("Missing sign-in state")
        require(MessageDigest.isEqual(state.toByteArray(), session.getString("state").toByteArray())) { "This device did not start this sign-in" }
        // Cleared only after the state matches, so a mismatched callback leaves the pending
        // sign-in intact, while a later error or failed exchange still uses it up.
        sessions.clearAuthorization()
        require(uri.getQueryParameter("error") == null) { "Sign-in was cancelled" }
        val code = uri.getQueryParameter("code")?.takeIf { it.isNotBlank() } ?: error("Missing authorization code")
        val form = FormBody.Builder().add("grant_type", "authorization_code")
            .add("client_id", CLIENT).add("redirect_uri", CALLBACK).add("state", state)
            .add("code", code).add("code_verifier", session.getString("verifier")).build()
        val tokens = request(Request.Builder().url("https://id.example/oauth/token").post(form).build())
        val access = tokens.getString("access_token")
        val identity = request(Request.Builder().url("https://id.example/oauth/userinfo")
            .header("Authorization", "Bearer $access").build())
        // The token response and userinfo must both name ORIGIN as authority and carry the same
        // non-blank subject, and userinfo must also name this client and provider.
        require(identity.optString("authority") == ORIGIN && identity.optString("provider") == "runic"
            && identity.optString("client_id") == CLIENT && identity.optString("subject").isNotBlank()
            && tokens.optString("subject") == identity.getString("subject")
            && tokens.optString("authority") == ORIGIN) { "Rune ID could not be verified" }
        session.getString("baseUrl") to LoginRequest("", "", "runic", central_access_token = access)
    }
    private fun request(request: Request): JSONObject = http.newCall(request).execute().use { response ->
        require(response.isSuccessful) { "Rune ID could not be verified. Start sign-in again." }
        val stream = response.body?.byteStream() ?: error("Missing provider response")
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // Checked before each write, so a body over 64 KiB throws without being buffered past
            // that limit.
            require(output.size() + read <= 64 * 1024) { "Invalid provider response" }
            output.write(buffer, 0, read)
        }
        JSONObject(output.toString("UTF-8"))
    }
    companion object { const val CALLBACK = "com.jalnevia.strata:/rune-id"; const val CLIENT = "strata-android"; const val ORIGIN = "https://id.example" }
}
