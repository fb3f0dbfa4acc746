package com.jalnevia.strata.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StrataRepository.refreshSession(current: SessionBundle): SessionBundle =
    withContext(Dispatchers.IO) {
        // Without a refresh token the session cannot be renewed, so this counts as an expiry.
        val refreshToken = current.refreshToken
            ?: throw SessionExpiredException("No refresh token available")
        val response = plainApi(current.baseUrl).refresh(RefreshRequest(refreshToken))
        if (response.status != "success") {
            throw SessionExpiredException(response.message ?: "Refresh failed")
        }
        val accessToken = response.access_token ?: response.token
            ?: throw SessionExpiredException("Missing access token")
        // Only the access token changes. The refresh token, user, provider and base URL are kept.
        val updated = current.copy(accessToken = accessToken)
        sessionRepository.save(updated)
        session = updated
        updated
    }
