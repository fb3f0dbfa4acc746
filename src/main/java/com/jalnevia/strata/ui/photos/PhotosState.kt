package com.jalnevia.strata.ui.photos

import com.jalnevia.strata.data.TimelineItem
import com.jalnevia.strata.data.TimelineMonth

/** Paged library state: the loaded photos, the advertised per-month totals and the paging flags. */
data class PhotosState(
    val items: List<TimelineItem> = emptyList(),
    val months: List<TimelineMonth> = emptyList(),
    val nextCursor: String? = null,
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val end: Boolean = false,
    val error: String? = null,
    val unsupported: Boolean = false,
    // device id → display name.
    val devices: Map<String, String> = emptyMap(),
    // Scope to one source device (null = all).
    val deviceFilter: String? = null,
)
