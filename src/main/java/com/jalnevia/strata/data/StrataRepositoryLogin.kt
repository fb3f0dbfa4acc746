package com.jalnevia.strata.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StrataRepository.login(baseUrl: String, request: LoginRequest): SessionBundle =
    withContext(Dispatchers.IO) {
        // Trailing slashes are stripped, so "host/api//" is stored as "host/api" and the bundle's
        // base URL has one form.
        val trimmed = baseUrl.trimEnd('/')
        val response = plainApi(trimmed).login(request)
        if (response.status != "success") {
            // A refused sign-in still comes back as a 200 reply, so the exception carries 200 and
            // the server's message.
            throw StrataApiException(200, null, response.message ?: "Sign-in failed")
        }
        // access_token is preferred, with token as the fallback.
        val accessToken = response.access_token ?: response.token
            ?: throw StrataApiException(200, null, "The server sent no access token")
        val bundle = SessionBundle(
            trimmed,
            accessToken,
            response.refresh_token,
            response.provider ?: request.provider,
            response.user?.username ?: request.username,
            response.user?.display_username,
            response.account_id,
        )
        sessionRepository.save(bundle)
        session = bundle
        // Cached API clients are tied to the previous session.
        synchronized(apiByBase) { apiByBase.clear() }
        // A blank username never overwrites the last remembered one.
        if (request.username.isNotBlank()) settings.setLastUsername(request.username)
        bundle
    }
