package com.jalnevia.strata.ui.backup

/** Rendered quota card. */
data class QuotaCard(
    val used: Long,
    val limit: Long,
    val state: String,
    val segments: List<QuotaSegment>,
    val text: UiText,
    val tone: Tone,
    val upgradeUrl: String?,
    val offerCleanup: Boolean,
)
