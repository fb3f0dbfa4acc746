package com.jalnevia.strata.backup

/**
 * `finally` for [BackupEngine.run]: persist the index, and close the destination only when the engine
 * opened it. A failure to close is swallowed.
 */
internal suspend fun flushAndClose(engine: BackupEngine, opened: Boolean) {
    // Flushed before closing; if flush throws, the destination is not closed.
    engine.index.flush()
    if (!opened) return
    runCatching { engine.destination.close() }
}
