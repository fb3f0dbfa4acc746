package com.jalnevia.strata

import com.jalnevia.strata.identity.HintAction

// Any failure of the check yields no action.
internal suspend fun StrataActivity.startIdentityCheckAction(): HintAction? =
    runCatching { identityChecker.onAppStart().second }.getOrNull()
