package com.jalnevia.strata.ui.backup

/** The render model for the backup dashboard. [devices] is the Family block. */
data class DashboardState(
    val header: HealthHeader,
    val categories: List<CategoryRow>,
    val nextBackup: UiText?,
    val nextRuns: Map<String, Long>,    // per-category next-run time
    val progress: ProgressRow?,
    val quota: QuotaCard?,
    val devices: List<DeviceRow>,
    val partialPhotos: Boolean,
    val fallback: Boolean,
)
