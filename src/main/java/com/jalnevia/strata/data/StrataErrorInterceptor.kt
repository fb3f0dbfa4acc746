package com.jalnevia.strata.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Converts unsuccessful responses into typed [StrataApiException]s so
 * repositories can branch on `code` without parsing bodies themselves.
 */
class StrataErrorInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.isSuccessful) return response

        // Build the exception from the response before closing it, then throw.
        val error = ApiErrors.fromResponse(response)
        // Releases the connection, since no caller will read this response.
        response.close()
        // Throwing works because StrataApiException is an IOException, so callers never receive a
        // non-2xx Response.
        throw error
    }
}
