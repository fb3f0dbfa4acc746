package com.jalnevia.strata.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StrataRepository.sharingPolicy(forceReload: Boolean): SharingPolicy? =
    withContext(Dispatchers.IO) {
        if (!forceReload) cachedPolicy?.let { return@withContext it }
        // Any fetch failure returns null and leaves the earlier cached policy in place.
        val policy = runCatching { api().sharingPolicy() }.getOrNull()
        if (policy != null) cachedPolicy = policy
        policy
    }
