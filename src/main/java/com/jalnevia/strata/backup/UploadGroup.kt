package com.jalnevia.strata.backup

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Upload one group as a batch, or as a single block when it's alone and an individual PUT is required. */
internal suspend fun uploadGroup(gate: Semaphore, group: List<PendingBlock>, engine: BackupEngine) {
    gate.withPermit {
        // A lone block goes by single PUT when it is at least 1 MiB or its size plus 36 exceeds
        // maxBatchBytes.
        val onlySingleFits = group[0].data.size >= 1048576 || group[0].data.size + 36 > engine.maxBatchBytes
        if (group.size == 1 && (!engine.destination.supportsBatch || onlySingleFits)) {
            engine.destination.putBlock(group[0])
        } else {
            engine.destination.putBatch(group)
        }
    }
}
