package com.jalnevia.strata.data

import okhttp3.Interceptor
import okhttp3.Response

/** Adds the current token as `Authorization: Bearer …` without overriding a header already set. */
class BearerInterceptor(private val token: () -> String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val current = token()
        // A null or blank token, or an Authorization header already on the request, sends the
        // request on unchanged.
        return if (!current.isNullOrBlank() && request.header("Authorization") == null) {
            chain.proceed(request.newBuilder().header("Authorization", "Bearer $current").build())
        } else {
            chain.proceed(request)
        }
    }
}
