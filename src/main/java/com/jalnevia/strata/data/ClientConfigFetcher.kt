package com.jalnevia.strata.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the server's client-config document (blocking; callers run it off the main thread).
 * No sign-in is needed: the document is per server, for this app version.
 */
class ClientConfigFetcher {
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** The raw JSON body of `client/config.runic` for [appVersion] at [serverUrl]. */
    fun fetch(serverUrl: String, appVersion: String): String {
        val url = (serverUrl.trimEnd('/') + "/client/config.runic").toHttpUrl().newBuilder()
            .addQueryParameter("platform", "android")
            .addQueryParameter("version", appVersion)
            .build()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw ApiErrors.fromResponse(response)
            return response.body?.string() ?: throw IOException("The server sent no client config")
        }
    }
}
