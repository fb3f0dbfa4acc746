package com.jalnevia.strata.backup

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** Upload all [groups] concurrently, at most as many at a time as [gate] allows; rethrows the first failure. */
internal suspend fun uploadAll(groups: List<List<PendingBlock>>, gate: Semaphore, engine: BackupEngine) =
    coroutineScope {
        // One coroutine per group; the semaphore bounds concurrency, and a failure cancels the
        // others.
        groups.map { async { uploadGroup(gate, it, engine) } }.awaitAll()
    }
