package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.data.BackupSummary
import com.jalnevia.strata.data.StorageUsage

/** The raw facts a [DashboardState] is computed from. */
data class DashboardInput(
    val nowMs: Long,
    val myDeviceId: String,
    val summary: BackupSummary?,
    val usage: StorageUsage?,
    val upgradeUrl: String?,
    val works: List<WorkSnapshot>,
    val local: LocalFacts,
)
