package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.MediaAccessLevel
import com.jalnevia.strata.backup.RunRecord

// What the device already knows.
data class LocalFacts(
    val destinations: List<DestinationConfig>,
    val lastRun: Map<String, RunRecord>,
    val lastSuccess: Map<String, RunRecord>,
    val photoAccess: MediaAccessLevel,
    val meQuota: Pair<Long, Long>? = null, // null = unknown
)
