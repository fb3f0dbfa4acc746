package com.jalnevia.strata.ui.albums

import com.jalnevia.strata.data.TimelineItem

/** One picture search: the matching photos, which of them are sensitive, their captions by id,
 *  and the index status the answer came with. */
data class SearchAnswer(
    val items: List<TimelineItem>,
    val sensitive: Set<String>,
    val captions: Map<String, String>,
    val status: IndexStatus,
)
