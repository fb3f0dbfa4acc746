package com.jalnevia.strata.ui.photos

import com.jalnevia.strata.data.TimelineItem

/**
 * One row in a flattened [TimelineItem] stream: either a month header or a photo.
 */
sealed class TimelineRow {
    /**
     * Stable identity per row. The prefixes keep a header and a photo apart even if a month equals
     * an item id.
     */
    abstract val key: String

    /** A month header with its display [label] and the number of photos in it. */
    data class Header(val month: String, val label: String, val count: Int) : TimelineRow() {
        override val key: String get() = "h:$month"
    }

    data class Photo(val item: TimelineItem, val month: String) : TimelineRow() {
        override val key: String get() = "p:${item.id}"
    }
}
