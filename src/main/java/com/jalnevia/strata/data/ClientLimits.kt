package com.jalnevia.strata.data

/**
 * Resource and size caps for the client.
 */
data class ClientLimits(
    val maxBlock: Long = 8L * 1024 * 1024, // largest single file block
    val maxBatchBytes: Long = 8L * 1024 * 1024, // largest single batch body
    val maxQuery: Int = 4096, // max query-string length
    val maxEntriesPerCall: Int = 1000, // entries per call
    val parallelMetered: Int = 4, // parallel work on a metered link
    val parallelUnmetered: Int = 6, // parallel work off-metered
    val blockCacheBytes: Long = 256L * 1024 * 1024, // block cache size (default 256 MB)
    val continuousMinIntervalS: Int = 300, // floor on the continuous-backup interval (default 5 min)
    val liveDebounceS: Int = 60, // live snapshot: quiet window after the last change
    val liveMaxDelayS: Int = 300, // live snapshot: forced snapshot this long after the first change
    val pushWaitS: Int = 25, // push long-poll wait
    val timelinePage: Int = 200, // timeline page size
)
