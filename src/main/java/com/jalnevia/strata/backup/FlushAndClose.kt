package com.jalnevia.strata.backup

/**
 * `finally` for [BackupEngine.run]: persist the index, and close the destination only when the engine
 * opened it. A failure to close is swallowed.
 */
internal suspend fun flushAndClose(engine: BackupEngine, opened: Boolean) {
    // Flushed before closing; the destination is closed even if flush throws.
    try {
        engine.index.flush()
    } finally {
        if (opened) runCatching { engine.destination.close() }
    }
}
