/*
 * Sends GET and POST requests under one base URL through OkHttp and returns each response body as
 * a Gson JsonObject. Both request builders pass their request to execute, which blocks on the
 * call. It throws the ApiErrors mapping for non-2xx statuses and an IOException for any body that
 * is not a JSON object.
 */
package com.jalnevia.strata.nativebridge

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalnevia.strata.data.ApiErrors
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A small JSON client whose responses are read as raw `JsonObject`s.
 */
class NbJsonClient(
    private val client: OkHttpClient,
    baseUrl: String,
) {
    /**
     * Trailing slashes collapse to one, so "x/api//" and "x/api" both give "x/api/"; paths are
     * then appended exactly as given.
     */
    private val base = baseUrl.trimEnd('/') + "/"

    fun get(path: String): JsonObject = execute(Request.Builder().url((base + path).toHttpUrl()).get().build())

    fun post(
        path: String,
        body: JsonObject,
    ): JsonObject =
        execute(
            Request
                .Builder()
                .url((base + path).toHttpUrl())
                .post(body.toString().toRequestBody(JSON))
                .build(),
        )

    private fun execute(request: Request): JsonObject =
        client.newCall(request).execute().use { response ->
            // Unsuccessful responses are turned into errors by the shared mapper.
            if (!response.isSuccessful) throw ApiErrors.fromResponse(response)

            val text = response.body?.string().orEmpty()
            // Parse failures, empty bodies, arrays and primitives all end in the same IOException.
            runCatching { JsonParser.parseString(text) }
                .getOrNull()
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject ?: throw IOException("The server sent no JSON object")
        }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
