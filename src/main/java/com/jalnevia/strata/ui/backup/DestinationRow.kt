package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.RunRecord

/**
 * One backup destination as rendered on the dashboard.
 */
data class DestinationRow(
    val config: DestinationConfig,
    val last: RunRecord?,
    /**
     * How many copies this destination holds. Null when that isn't known.
     */
    val copies: Int?,
)
