package com.jalnevia.strata.data

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/** Retries an authorized call once with a fresh access token obtained from [refresh]. */
class RefreshAuthenticator(
    private val refresh: () -> String?,
) : Authenticator {
    /**
     * Returning null makes OkHttp hand this failed response back to the caller.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // Calls sent without credentials are never retried
        if (response.request.header("Authorization") == null) return null
        // Only one retry per call
        if (response.priorResponse != null) return null
        // A missing key is not fixed by a new token
        if (ApiErrors.isKeyMissing(response)) return null
        // A null from refresh gives up instead of retrying without credentials.
        val newAccess = refresh() ?: return null
        return response.request.newBuilder().header("Authorization", "Bearer $newAccess").build()
    }
}
